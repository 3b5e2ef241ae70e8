// Stand-in for the platform's query result row, over one flat row of the store's query.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
	private final DynamicObject row;

	public Row(DynamicObject row) {
		this.row = row;
	}

	public Object get(String field) {
		return row.get(field);
	}

	public String getString(String field) {
		return row.getString(field);
	}

	public Long getLong(String field) {
		return row.getLong(field);
	}

	public Boolean getBoolean(String field) {
		return row.getBoolean(field);
	}
}
