// Stand-in for the master-data application's data-object id helper (kd.bd.mpdm).
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DyObjUtils {

	/** The id of a data object, or the value itself read as an id; 0 for null or empty. */
	public static Long getDyObjId(Object value) {
		Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		return id == null || id.toString().trim().isEmpty() ? 0L : Long.valueOf(id.toString().trim());
	}

	public static boolean isEmptyId(Long id) {
		return id == null || id == 0L;
	}
}
