// Stand-in for the master-data application's data-object id helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.utils;

public class DyObjUtils {

	public static Long getDyObjId(Object value) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static boolean isEmptyId(Long id) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
