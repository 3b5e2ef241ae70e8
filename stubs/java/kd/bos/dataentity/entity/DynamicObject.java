// Stand-in for the platform's dynamic data object (kd.bos): a map of values typed by metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (String field : type.fields().keySet()) {
			values.put(field, type.defaultValue(field));
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	@Override
	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return type.fieldType(name) != null || values.containsKey(name);
	}

	/** The values as stored: declared fields first, then undeclared ones. */
	public Map<String, Object> values() {
		return values;
	}

	/**
	 * A name that was neither declared nor set gives null here, after a dotted path and the
	 * lower-case name are tried; the platform instead throws when the entity type has no property
	 * of that name.
	 */
	public Object get(String name) {
		if (values.containsKey(name)) {
			Object v = values.get(name);
			if (v == null && type.fieldType(name) != null && isCollectionField(name)) {
				return getDynamicObjectCollection(name);
			}
			return v;
		}
		if (name.endsWith("_id") && type.refEntity(name.substring(0, name.length() - 3)) != null) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		return name.equals(name.toLowerCase()) ? null : get(name.toLowerCase());
	}

	public Object get(int index) {
		return values.values().toArray()[index];
	}

	public void set(String name, Object value) {
		if (name.endsWith("_id") && !values.containsKey(name)
				&& type.refEntity(name.substring(0, name.length() - 3)) != null) {
			name = name.substring(0, name.length() - 3);
		}
		boolean declared = type.fieldType(name) != null;
		values.put(name, declared && value != null && !(value instanceof DynamicObjectCollection && !isCollectionField(name))
				? type.convert(name, value) : value);
	}

	private boolean isCollectionField(String name) {
		String t = type.fieldType(name);
		return "entry".equals(t) || t.startsWith("mul:");
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v == null ? "" : v.toString();
	}

	public long getLong(String name) {
		return DynamicObjectType.toDecimal(get(name)).longValue();
	}

	public int getInt(String name) {
		return DynamicObjectType.toDecimal(get(name)).intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		return DynamicObjectType.toDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		return DynamicObjectType.toBoolean(get(name));
	}

	public Date getDate(String name) {
		return DynamicObjectType.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		if (v == null && !values.containsKey(name) && name.indexOf('.') > 0) {
			Object head = get(name.substring(0, name.indexOf('.')));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).getDynamicObjectCollection(name.substring(name.indexOf('.') + 1));
			}
		}
		String ref = type.refEntity(name);
		DynamicObjectType rowType = ref != null ? DynamicObjectType.mulRowType(ref)
				: type.entryType(name) != null ? type.entryType(name) : new DynamicObjectType(name);
		DynamicObjectCollection c = new DynamicObjectCollection(rowType);
		values.put(name, c);
		return c;
	}

	@Override
	public String toString() {
		return type.getName() + "#" + getPkValue();
	}
}
