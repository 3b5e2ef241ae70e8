// Stand-in for the master-data application's BOM query helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MsBomQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	// c5 to c10: criteria the callers leave null.
	public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
			Object c5, Object c6, Object c7, Object c8, Object c9, Object c10, Date expandDate, String selectProperties, String orderBy) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
			Date expandDate, String selectProperties, String orderBy, DynamicObject auxProperty) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
