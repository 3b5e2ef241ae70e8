// Stand-in for the master-data application's multi-basedata helper (kd.bd.mpdm).
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBaseDataUtils {

	/** The ids of the records a multi-basedata value holds. */
	public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : mulData) {
			ids.add(row.getLong("fbasedataid_id"));
		}
		return ids;
	}
}
