// Stand-in for the platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	/** A lookup list of an entity's records, shown modal. */
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		p.setBillFormId(formId);
		p.setMultiSelect(isMultiSelect);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}

	public static String getBizAppId(FormShowParameter parameter) {
		return parameter.getAppId();
	}
}
