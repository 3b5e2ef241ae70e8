// Stand-in for the platform's push (bill conversion) parameter: the selected source rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertOpParameter {
	private final List<ListSelectedRow> selectedRows = new ArrayList<>();

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}
}
