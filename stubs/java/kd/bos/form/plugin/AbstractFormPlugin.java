// Stand-in for the platform's base form plug-in: its view, model, page cache, listener registration and event hooks.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.host.View;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public Map<String, String> getPageCache() {
		// The page cache is a plain string map here, whereas the platform's getPageCache returns
		// an IPageCache object.
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			((View) view).listen("click:" + key, this);
		}
	}

	/** Item clicks of the given toolbars reach this plug-in's itemClick. */
	public void addItemClickListeners(String... toolbarKeys) {
		((View) view).listen("item", this);
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterCopyData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void itemClick(ItemClickEvent e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}
}
