// Stand-in for the master-data application's material query helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class MaterialQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
