// Stand-in for the platform's parameter of a bill to show: adds the record's pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public void setBillTypeId(String billTypeId) {
	}

	public void setDisableLayoutScheme(boolean disable) {
	}
}
