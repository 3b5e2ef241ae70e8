// Stand-in for the master-data application's multi-basedata helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBaseDataUtils {

	public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
