// Stand-in for the platform's entity type (kd.bos), built from metadata/<entity>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Store;

public class DynamicObjectType {
	private final String name;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
	private Map<String, Object> controls = Collections.emptyMap();
	private DynamicObjectType parent;
	private boolean tree;

	public DynamicObjectType(String name) {
		this.name = name;
		fields.put("id", "long");
	}

	/** A copy sharing the fields of another type (for the entity-type subclasses). */
	protected DynamicObjectType(DynamicObjectType src) {
		this.name = src.name;
		this.fields.putAll(src.fields);
		this.entries.putAll(src.entries);
		this.controls = src.controls;
		this.parent = src.parent;
		this.tree = src.tree;
	}

	/** Builds a type from its metadata: field -> type string, an object for an entry. */
	public static DynamicObjectType fromMetadata(String name, JSONObject meta, DynamicObjectType parent) {
		DynamicObjectType type = new DynamicObjectType(name);
		type.parent = parent;
		if (parent != null) {
			type.fields.put("seq", "int");
		}
		for (Map.Entry<String, Object> e : meta.entrySet()) {
			String key = e.getKey();
			if ("controls".equals(key) && parent == null) {
				type.controls = (JSONObject) e.getValue();
			} else if ("_tree".equals(key)) {
				type.tree = Boolean.TRUE.equals(e.getValue());
			} else if (e.getValue() instanceof JSONObject) {
				type.fields.put(key, "entry");
				type.entries.put(key, fromMetadata(key, (JSONObject) e.getValue(), type));
			} else {
				type.fields.put(key, String.valueOf(e.getValue()));
			}
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection props = new DataEntityPropertyCollection();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			props.add(new DynamicProperty(e.getKey(), e.getValue()));
		}
		return props;
	}

	public IDataEntityProperty getProperty(String field) {
		String t = fields.get(field);
		return t == null ? null : new DynamicProperty(field, t);
	}

	public String fieldType(String field) {
		return fields.get(field);
	}

	public Map<String, String> fields() {
		return fields;
	}

	public DynamicObjectType entryType(String entry) {
		return entries.get(entry);
	}

	public Map<String, DynamicObjectType> entryTypes() {
		return entries;
	}

	public boolean isTree() {
		return tree;
	}

	public Map<String, Object> controls() {
		return controls;
	}

	public String refEntity(String field) {
		String t = fields.get(field);
		if (t == null || "entry".equals(t) || isScalar(t)) {
			return null;
		}
		return t.startsWith("mul:") ? t.substring(4) : t;
	}

	/** The entry (searched through nested entries) that declares a field, or null for a header field. */
	public String entryOf(String field) {
		if (parent == null && fields.containsKey(field)) {
			return null;
		}
		for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
			if (e.getValue().fields.containsKey(field)) {
				return e.getKey();
			}
			String inner = e.getValue().entryOf(field);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The type that declares an entry, searched through nested entries. */
	public DynamicObjectType findEntryType(String entry) {
		if (entries.containsKey(entry)) {
			return entries.get(entry);
		}
		for (DynamicObjectType t : entries.values()) {
			DynamicObjectType found = t.findEntryType(entry);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean isScalar(String t) {
		switch (t) {
		case "text":
		case "int":
		case "long":
		case "decimal":
		case "date":
		case "boolean":
			return true;
		default:
			return false;
		}
	}

	public Object defaultValue(String field) {
		String t = fields.get(field);
		if (t == null) {
			return null;
		}
		switch (t) {
		case "text":
			return "";
		case "int":
			return 0;
		case "long":
			return 0L;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		case "date":
			return null;
		case "entry":
			return null;
		default:
			return null;
		}
	}

	/** Converts a user or file value to the field's type; undeclared fields keep the value. */
	public Object convert(String field, Object value) {
		String t = fields.get(field);
		if (t == null) {
			return value;
		}
		if (value == null || (value instanceof String && ((String) value).isEmpty() && !"text".equals(t))) {
			return defaultValue(field);
		}
		switch (t) {
		case "text":
			return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
		case "int":
			return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : toDecimal(value).intValue();
		case "long":
			return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : toDecimal(value).longValue();
		case "decimal":
			return toDecimal(value);
		case "boolean":
			return toBoolean(value);
		case "date":
			return toDate(value);
		case "entry":
			return value;
		default:
			String ref = refEntity(field);
			if (t.startsWith("mul:")) {
				return toMul(ref, value);
			}
			return toRef(ref, value);
		}
	}

	public static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof DynamicObject) {
			return toDecimal(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	/** A primary key: a number as Long, other text as it is; null for an empty or zero key. */
	public static Object toPk(Object pk) {
		String s = pk == null ? "" : pk.toString().trim();
		if (s.matches("-?\\d+(\\.0+)?")) {
			long id = new BigDecimal(s).longValue();
			return id == 0 ? null : id;
		}
		return s.isEmpty() ? null : s;
	}

	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = value == null ? "" : value.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim().replace('T', ' ');
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(pattern).parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	private static DynamicObject toRef(String entity, Object value) {
		if (value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		Object pk = value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
		pk = toPk(pk);
		return pk == null ? null : Store.get().loadRef(entity, pk);
	}

	private DynamicObjectCollection toMul(String entity, Object value) {
		if (value instanceof DynamicObjectCollection && isMulRows((DynamicObjectCollection) value)) {
			return (DynamicObjectCollection) value;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(mulRowType(entity));
		Collection<?> items = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : Collections.singletonList(value);
		for (Object item : items) {
			DynamicObject ref = toRef(entity, item);
			if (ref != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", ref);
			}
		}
		return rows;
	}

	private static boolean isMulRows(DynamicObjectCollection c) {
		return c.isEmpty() ? c.getDynamicObjectType().fieldType("fbasedataid") != null : c.get(0).containsProperty("fbasedataid");
	}

	/** The row type of a multi-basedata field: fbasedataid references the entity. */
	public static DynamicObjectType mulRowType(String entity) {
		DynamicObjectType row = new DynamicObjectType("mulrow");
		row.fields.put("fbasedataid", entity);
		return row;
	}
}
