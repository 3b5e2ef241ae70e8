// Stand-in for the platform's query filter (kd.bos), evaluated in memory on store records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nested = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nested.add(new Object[] { "and", other });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nested.add(new Object[] { "or", other });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * Here this is just the readable toString text. The platform's serialized form is meant to be
	 * read back into a filter.
	 */
	public String toSerializedString() {
		return toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
		if (!cp.contains("null")) {
			sb.append(' ').append(value instanceof Collection || value == null || !value.getClass().isArray() ? value : asList(value));
		}
		for (Object[] n : nested) {
			sb.append(' ').append(n[0]).append(' ').append(n[1]);
		}
		return sb.append(')').toString();
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** The dotted paths this filter names, nested filters included. */
	public void collectPaths(List<String> paths) {
		for (String p : property.split("-")) {
			paths.add(p.trim());
		}
		for (Object[] n : nested) {
			((QFilter) n[1]).collectPaths(paths);
		}
	}

	/** True when some combination of the record's entry rows that the filter names matches. */
	public boolean test(DynamicObject record) {
		List<String> paths = new ArrayList<>();
		collectPaths(paths);
		for (Map<String, DynamicObject> binding : Store.bindings(record, paths)) {
			if (test(record, binding)) {
				return true;
			}
		}
		return false;
	}

	public boolean test(DynamicObject record, Map<String, DynamicObject> binding) {
		boolean result = matches(leftValues(record, binding));
		for (Object[] n : nested) {
			boolean other = ((QFilter) n[1]).test(record, binding);
			result = "and".equals(n[0]) ? result && other : result || other;
		}
		return result;
	}

	private List<Object> leftValues(DynamicObject record, Map<String, DynamicObject> binding) {
		List<Object> values = new ArrayList<>();
		if (property.matches("-?\\d+(\\.\\d+)?")) {
			values.add(new BigDecimal(property));
		} else if (property.contains("-")) {
			String[] sides = property.split("-");
			List<Object> left = Store.values(record, sides[0].trim(), binding);
			List<Object> right = Store.values(record, sides[1].trim(), binding);
			values.add(DynamicObjectType.toDecimal(left.isEmpty() ? null : left.get(0))
					.subtract(DynamicObjectType.toDecimal(right.isEmpty() ? null : right.get(0))));
		} else {
			values.addAll(Store.values(record, property, binding));
		}
		return values;
	}

	private boolean matches(List<Object> values) {
		if (cp.equals("is null")) {
			return values.stream().allMatch(QFilter::isNull);
		}
		if (cp.equals("is not null")) {
			return values.stream().anyMatch(v -> !isNull(v));
		}
		for (Object v : values) {
			if (compare(v)) {
				return true;
			}
		}
		return false;
	}

	private boolean compare(Object v) {
		switch (cp) {
		case "=":
			return eq(v, value);
		// A null field value passes != and not in here, because eq of null against a non-null
		// value is false. A database query built from the same filter by the platform leaves a
		// NULL column out for both.
		case "!=":
		case "<>":
			return !eq(v, value);
		case ">":
			return v != null && cmp(v, value) > 0;
		case ">=":
			return v != null && cmp(v, value) >= 0;
		case "<":
			return v != null && cmp(v, value) < 0;
		case "<=":
			return v != null && cmp(v, value) <= 0;
		case "in":
			return asList(value).stream().anyMatch(x -> eq(v, x));
		case "not in":
			return asList(value).stream().noneMatch(x -> eq(v, x));
		case "like":
			return v != null && like(v.toString(), String.valueOf(value));
		case "not like":
			return v == null || !like(v.toString(), String.valueOf(value));
		default:
			throw new UnsupportedOperationException("operator " + cp);
		}
	}

	private static boolean isNull(Object v) {
		return v == null || "".equals(v);
	}

	private static List<Object> asList(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private static boolean like(String s, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return s.matches(regex.toString());
	}

	static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Date) {
			return new BigDecimal(((Date) v).getTime());
		}
		return v == null ? null : v.toString();
	}

	private static boolean eq(Object a, Object b) {
		Object x = norm(a);
		Object y = norm(b);
		if (x == null || y == null) {
			return x == y;
		}
		return cmpNorm(x, y) == 0;
	}

	/** Compares loosely: numbers by value, a string against a number or date by its parsed value. */
	public static int cmp(Object a, Object b) {
		Object x = norm(a);
		Object y = norm(b);
		if (x == null || y == null) {
			return x == y ? 0 : x == null ? -1 : 1;
		}
		return cmpNorm(x, y);
	}

	private static int cmpNorm(Object x, Object y) {
		if (x instanceof BigDecimal && y instanceof String) {
			y = parse((String) y);
		} else if (y instanceof BigDecimal && x instanceof String) {
			x = parse((String) x);
		}
		if (x instanceof BigDecimal && y instanceof BigDecimal) {
			return ((BigDecimal) x).compareTo((BigDecimal) y);
		}
		return x.toString().compareTo(y.toString());
	}

	private static Object parse(String s) {
		if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
			return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			try {
				return new BigDecimal(DynamicObjectType.toDate(s).getTime());
			} catch (IllegalArgumentException notDate) {
				return s;
			}
		}
	}
}
