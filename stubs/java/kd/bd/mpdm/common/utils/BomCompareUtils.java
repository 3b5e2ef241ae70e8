// Stand-in for the master-data application's BOM comparison helper (kd.bd.mpdm); declared, behaviour in issue 8.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;

public class BomCompareUtils {

	public static void genShowFiltersForDiffStockImport(ListShowParameter showParameter, DynamicObject orderEntry) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static String getPicksqtyMapStr(Long orderEntryId) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
