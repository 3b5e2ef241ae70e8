// Stand-in for the platform's parameter of a form to show: form id, status, open style, custom params, close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private String formId;
	private String pageId;
	private String appId;
	private OperationStatus status;
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	/** "formId" names the form; the other entries become custom params. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
		FormShowParameter p = new FormShowParameter();
		p.customParams.putAll(params);
		p.formId = (String) p.customParams.remove("formId");
		return p;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	/** The id of the page showing the form, given when it opens. */
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setCaption(String caption) {
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String name) {
		return (T) customParams.get(name);
	}

	public void setCustomParam(String name, Object value) {
		customParams.put(name, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setSendToClient(boolean send) {
	}
}
