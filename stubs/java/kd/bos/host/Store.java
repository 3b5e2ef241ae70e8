// Stand-in for the platform's database (kd.bos): the in-memory store loaded from the run's data file.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
	private static Store current;
	private final JSONObject data;
	private final Map<String, DynamicObjectType> types = new HashMap<>();
	private long counter;

	private Store(JSONObject data) {
		this.data = data;
		this.counter = maxId(data) + 1;
	}

	public static Store get() {
		if (current == null) {
			current = new Store(new JSONObject());
		}
		return current;
	}

	public static Store load(String path) {
		try {
			return load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read data file " + path, e);
		}
	}

	public static Store load(JSONObject data) {
		current = new Store(data);
		return current;
	}

	public JSONObject context() {
		JSONObject ctx = data.getJSONObject("context");
		if (ctx == null) {
			ctx = new JSONObject();
			data.put("context", ctx);
		}
		return ctx;
	}

	/** The context's settings under name for one form, entity or entry; empty when there are none. */
	public JSONObject context(String name, String key) {
		JSONObject all = context().getJSONObject(name);
		JSONObject one = all == null ? null : all.getJSONObject(key);
		return one != null ? one : new JSONObject();
	}

	/** A form whose metadata is {"_entity": E} shares the type and the records of entity E. */
	public DynamicObjectType type(String entity) {
		DynamicObjectType t = types.computeIfAbsent(entity, name -> {
			JSONObject meta = resource("metadata/" + name + ".json");
			return meta == null ? new DynamicObjectType(name) : DynamicObjectType.fromMetadata(name, meta, null);
		});
		return t.fieldType("_entity") != null ? type(t.fieldType("_entity")) : t;
	}

	public DynamicObject newObject(String entity) {
		return new DynamicObject(type(entity));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<JSONObject> raw(String entity) {
		entity = type(entity).getName();
		JSONArray rows = data.getJSONArray(entity);
		if (rows == null) {
			rows = new JSONArray();
			data.put(entity, rows);
		}
		return (List) rows;
	}

	public DynamicObject load(String entity, Object pk) {
		JSONObject raw = findRaw(entity, pk);
		return raw == null ? null : toObject(type(entity), raw, new HashMap<>(), null);
	}

	/** The record, or where the store has none, an object holding only the id. */
	public DynamicObject loadRef(String entity, Object pk) {
		DynamicObject obj = load(entity, pk);
		if (obj == null) {
			obj = newObject(entity);
			obj.values().put("id", pk);
		}
		return obj;
	}

	public List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (JSONObject raw : new ArrayList<>(raw(entity))) {
			DynamicObject obj = toObject(type(entity), raw, new HashMap<>(), null);
			if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
				result.add(obj);
			}
		}
		return result;
	}

	/** Flat rows: one per entry row when the select or the filters name entry fields. */
	public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		DynamicObjectType type = type(entity);
		List<String[]> items = new ArrayList<>();
		if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
			for (String f : type.fields().keySet()) {
				if (!"entry".equals(type.fieldType(f))) {
					items.add(new String[] { f, f });
				}
			}
		} else {
			for (String item : selectFields.split(",")) {
				String[] parts = item.trim().split("(?i)\\s+as\\s+|\\s+");
				items.add(new String[] { parts[0], parts.length > 1 ? parts[1] : parts[0] });
			}
		}
		List<String> paths = new ArrayList<>();
		items.forEach(i -> paths.add(i[0]));
		List<QFilter> fs = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					f.collectPaths(paths);
					fs.add(f);
				}
			}
		}
		List<String[]> order = new ArrayList<>();
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			for (String o : orderBy.split(",")) {
				String[] parts = o.trim().split("\\s+");
				order.add(new String[] { parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc" });
				paths.add(parts[0]);
			}
		}
		List<Object[]> matches = new ArrayList<>();
		for (JSONObject raw : raw(entity)) {
			DynamicObject obj = toObject(type, raw, new HashMap<>(), null);
			for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
				if (fs.stream().allMatch(f -> f.test(obj, binding))) {
					matches.add(new Object[] { obj, binding });
				}
			}
		}
		if (!order.isEmpty()) {
			matches.sort((a, b) -> {
				for (String[] o : order) {
					int c = QFilter.cmp(first(a, o[0]), first(b, o[0]));
					if (c != 0) {
						return "desc".equals(o[1]) ? -c : c;
					}
				}
				return 0;
			});
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
		for (Object[] m : matches) {
			if (top > 0 && rows.size() >= top) {
				break;
			}
			DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
			row.values().remove("id");
			for (String[] item : items) {
				row.values().put(item[1], first(m, item[0]));
			}
			rows.add(row);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static Object first(Object[] match, String path) {
		List<Object> values = values((DynamicObject) match[0], path, (Map<String, DynamicObject>) match[1]);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The values a dotted path reaches from a record; bound entries give their bound row. */
	public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> binding) {
		List<Object> cur = Collections.singletonList(record);
		String[] segs = path.split("\\.");
		String prefix = "";
		boolean chain = true;
		for (int s = 0; s < segs.length; s++) {
			String seg = segs[s];
			List<Object> next = new ArrayList<>();
			boolean entry = false;
			for (Object c : cur) {
				if (!(c instanceof DynamicObject)) {
					continue;
				}
				DynamicObject d = (DynamicObject) c;
				String t = d.getDynamicObjectType().fieldType(seg);
				if ("entry".equals(t)) {
					entry = true;
					DynamicObject bound = chain ? binding.get(prefix + seg) : null;
					if (bound != null) {
						next.add(bound);
					} else {
						next.addAll(d.getDynamicObjectCollection(seg));
					}
				} else if (t != null && t.startsWith("mul:")) {
					boolean rowsWanted = s + 1 < segs.length && segs[s + 1].startsWith("fbasedataid");
					for (DynamicObject row : d.getDynamicObjectCollection(seg)) {
						next.add(rowsWanted ? row : row.get("fbasedataid"));
					}
				} else {
					Object v = d.get(seg);
					if (v instanceof DynamicObjectCollection) {
						next.addAll((DynamicObjectCollection) v);
					} else {
						next.add(v);
					}
				}
			}
			if (entry && chain) {
				prefix += seg + ".";
			} else {
				chain = false;
			}
			cur = next;
		}
		List<Object> out = new ArrayList<>();
		for (Object v : cur) {
			out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		}
		return out;
	}

	/** Every combination of rows of the entries (and their parent entries) that the paths name. */
	public static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> paths) {
		Set<String> entries = new LinkedHashSet<>();
		for (String path : paths) {
			DynamicObjectType t = record.getDynamicObjectType();
			String prefix = "";
			for (String seg : path.split("\\.")) {
				if (t == null || !"entry".equals(t.fieldType(seg))) {
					break;
				}
				prefix += (prefix.isEmpty() ? "" : ".") + seg;
				entries.add(prefix);
				t = t.entryType(seg);
			}
		}
		List<String> sorted = new ArrayList<>(entries);
		sorted.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
		List<Map<String, DynamicObject>> result = new ArrayList<>();
		result.add(new HashMap<>());
		for (String entry : sorted) {
			int dot = entry.lastIndexOf('.');
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> b : result) {
				DynamicObject owner = dot < 0 ? record : b.get(entry.substring(0, dot));
				List<DynamicObject> rows = owner == null ? Collections.emptyList()
						: owner.getDynamicObjectCollection(entry.substring(dot + 1));
				if (rows.isEmpty()) {
					next.add(b);
				}
				for (DynamicObject row : rows) {
					Map<String, DynamicObject> nb = new HashMap<>(b);
					nb.put(entry, row);
					next.add(nb);
				}
			}
			result = next;
		}
		return result;
	}

	public Object save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		JSONObject raw = toRaw(obj);
		JSONObject existing = findRaw(entity, raw.get("id"));
		if (existing != null) {
			existing.putAll(raw);
		} else {
			raw(entity).add(raw);
		}
		obj.getDataEntityState().setFromDatabase(true);
		return obj.getPkValue();
	}

	public int delete(String entity, Object[] pks) {
		int before = raw(entity).size();
		raw(entity).removeIf(r -> Arrays.stream(pks).anyMatch(pk -> sameId(r.get("id"), pk)));
		return before - raw(entity).size();
	}

	public long nextId() {
		return counter++;
	}

	private JSONObject findRaw(String entity, Object pk) {
		for (JSONObject r : raw(entity)) {
			if (sameId(r.get("id"), pk)) {
				return r;
			}
		}
		return null;
	}

	private static boolean sameId(Object a, Object b) {
		return a != null && b != null && a.toString().equals(b instanceof DynamicObject ? String.valueOf(((DynamicObject) b).getPkValue()) : b.toString());
	}

	private DynamicObject toObject(DynamicObjectType type, JSONObject raw, Map<String, DynamicObject> seen, Object parent) {
		DynamicObject obj = new DynamicObject(type);
		obj.getDataEntityState().setFromDatabase(true);
		Object pk = DynamicObjectType.toPk(raw.get("id"));
		obj.values().put("id", pk == null ? 0L : pk);
		if (parent == null) {
			seen.put(type.getName() + "#" + obj.getPkValue(), obj);
		}
		for (Map.Entry<String, Object> e : raw.entrySet()) {
			String k = e.getKey();
			Object v = e.getValue();
			String t = type.fieldType(k);
			if (t == null || "id".equals(k)) {
				if (t == null) {
					obj.values().put(k, v);
				}
			} else if ("entry".equals(t)) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
				if (v instanceof JSONArray) {
					for (Object row : (JSONArray) v) {
						rows.add(toObject(type.entryType(k), (JSONObject) row, seen, obj));
					}
				}
			} else if (t.startsWith("mul:")) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
				if (v instanceof JSONArray) {
					for (Object id : (JSONArray) v) {
						rows.addNew().values().put("fbasedataid", ref(t.substring(4), id, seen));
					}
				}
			} else if (type.refEntity(k) != null) {
				obj.values().put(k, v == null ? null : ref(t, v instanceof JSONObject ? ((JSONObject) v).get("id") : v, seen));
			} else {
				obj.values().put(k, type.convert(k, v));
			}
		}
		return obj;
	}

	private DynamicObject ref(String entity, Object id, Map<String, DynamicObject> seen) {
		id = DynamicObjectType.toPk(id);
		if (id == null) {
			return null;
		}
		DynamicObject known = seen.get(entity + "#" + id);
		if (known != null) {
			return known;
		}
		JSONObject raw = findRaw(entity, id);
		if (raw == null) {
			DynamicObject placeholder = newObject(entity);
			placeholder.values().put("id", id);
			return placeholder;
		}
		return toObject(type(entity), raw, seen, null);
	}

	private JSONObject toRaw(DynamicObject obj) {
		if (DynamicObjectType.toPk(obj.getPkValue()) == null) {
			obj.values().put("id", nextId());
		}
		JSONObject raw = new JSONObject(true);
		DynamicObjectType type = obj.getDataEntityType();
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			Object v = e.getValue();
			String t = type.fieldType(e.getKey());
			if (v instanceof DynamicObjectCollection) {
				JSONArray arr = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					arr.add(t != null && t.startsWith("mul:") ? row.getDynamicObject("fbasedataid").getPkValue() : toRaw(row));
				}
				v = arr;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof Date) {
				v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			}
			raw.put(e.getKey(), v);
		}
		return raw;
	}

	private static long maxId(Object node) {
		long max = 0;
		if (node instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
				if ("id".equals(e.getKey()) && e.getValue() instanceof Number) {
					max = Math.max(max, ((Number) e.getValue()).longValue());
				}
				max = Math.max(max, maxId(e.getValue()));
			}
		} else if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				max = Math.max(max, maxId(o));
			}
		}
		return max;
	}

	/** A JSON file on the classpath, fields in file order; null when there is none. */
	public static JSONObject resource(String path) {
		try (InputStream in = Store.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
	}
}
