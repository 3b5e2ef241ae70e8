// Stand-in for the platform's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Objects;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
	}

	public Object[] getEntryPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(Objects::nonNull).toArray();
	}
}
