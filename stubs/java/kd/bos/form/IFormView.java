// Stand-in for the platform's form view: what a plug-in can show and ask of its page.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	<T extends Control> T getControl(String key);

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	Map<String, String> getPageCache();

	IFormView getView(String pageId);

	IFormView getParentView();

	String getEntityId();

	OperationResult invokeOperation(String key);

	OperationResult invokeOperation(String key, OperateOption option);

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	void close();

	void returnDataToParent(Object data);

	void sendFormAction(IFormView view);

	void cacheFormShowParameter();
}
