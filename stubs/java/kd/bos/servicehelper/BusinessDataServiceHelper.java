// Stand-in for the platform's whole-record loads, answered by the in-memory store (select fields are accepted, whole records returned).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
		return load(entity, select, filters, null);
	}

	public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
		return QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1).stream()
				.map(pk -> Store.get().load(entity, pk)).toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.get().load(entity, pk);
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
		DynamicObject[] objs = load(entity, select, filters);
		return objs.length == 0 ? null : objs[0];
	}

	/**
	 * Nothing is cached in this stub, so each call loads from the store afresh. The platform
	 * serves repeat loads from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
		return loadSingle(entity, select, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (DynamicObject obj : load(entity, select, filters)) {
			objs.put(obj.getPkValue(), obj);
		}
		return objs;
	}
}
