// Stand-in for the platform's bill list control: the user's selection on a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.View;

public class BillList extends Control {
	public BillList(String key, View view) {
		super(key, view);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return view.selection;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return view.currentRow;
	}
}
