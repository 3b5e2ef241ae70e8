// Stand-in for the platform's parameter of a list to show: the entity, its filters and single or multi select.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean multiSelect;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/**
	 * These four setters ignore their argument in this stub. The platform's list parameter keeps
	 * each option for the list it opens.
	 */
	public void setHasRight(boolean hasRight) {
	}

	public void setIsolationOrg(boolean isolationOrg) {
	}

	public void setShowFilter(boolean showFilter) {
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
	}
}
