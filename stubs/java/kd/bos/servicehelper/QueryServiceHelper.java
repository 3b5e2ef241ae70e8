// Stand-in for the platform's flat queries, answered by the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
		return Store.get().query(entity, select, filters, null, -1);
	}

	public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
		DynamicObjectCollection rows = Store.get().query(entity, select, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
	}

	/**
	 * The algoKey is ignored, and every row is fetched up front. The platform's data set reads its
	 * rows lazily as they are iterated.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
		return new DataSet(Store.get().query(entity, select, filters, orderBy, top));
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Store.get().find(entity, filters).isEmpty();
	}

	/** Record ids in the order given, once each even when the filter names entry fields. */
	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		Set<Object> pks = new LinkedHashSet<>();
		for (DynamicObject row : Store.get().query(entity, "id", filters, orderBy, -1)) {
			pks.add(row.get("id"));
		}
		List<Object> list = new ArrayList<>(pks);
		return top > 0 && list.size() > top ? list.subList(0, top) : list;
	}
}
