// Stand-in for the platform's collection of entry rows or query rows (kd.bos).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		if (row.containsProperty("seq")) {
			row.set("seq", size());
		}
		return row;
	}
}
