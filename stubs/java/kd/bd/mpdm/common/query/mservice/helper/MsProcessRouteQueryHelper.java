// Stand-in for the master-data application's process-route query helper (kd.bd.mpdm); declared, behaviour in issues 6 and 7.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MsProcessRouteQueryHelper {

	// c3, c4, c7, c8, c9: criteria the callers leave null.
	public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject material, DynamicObject org, Object c3, Object c4,
			DynamicObject requireType, DynamicObject wbs, Object c7, Object c8, Object c9) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}

	public static DynamicObject getDataCacheByID(Object id) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
