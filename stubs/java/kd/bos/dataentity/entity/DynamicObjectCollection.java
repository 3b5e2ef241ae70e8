// Stand-in for the platform's collection of entry rows or query rows (kd.bos).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType rowType;
	private Object parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("row"), null);
	}

	public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
		this.rowType = rowType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	public Object getParent() {
		return parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		row.setParent(parent);
		add(row);
		if (row.containsProperty("seq")) {
			row.set("seq", size());
		}
		return row;
	}
}
