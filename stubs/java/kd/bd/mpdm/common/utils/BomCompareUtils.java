// Stand-in for the master-data application's BOM comparison helper (kd.bd.mpdm): issued stock of an order entry.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomCompareUtils {

	/** Stock bills of the order entry with rows already issued (actissuebaseqty > 0): only those can be returned. */
	public static void genShowFiltersForDiffStockImport(ListShowParameter showParameter, DynamicObject orderEntry) {
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("orderentryid", "=", orderEntry.getLong("id"))
				.and("stockentry.actissuebaseqty", ">", BigDecimal.ZERO));
	}

	/** JSON {material id: issued quantity} summed over the order entry's stock bills. */
	public static String getPicksqtyMapStr(Long orderEntryId) {
		Map<String, BigDecimal> picks = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("pom_mftstock", "stockentry.materialid m,stockentry.actissuebaseqty q",
				new QFilter[] { new QFilter("orderentryid", "=", orderEntryId) })) {
			picks.merge(row.getString("m"), row.getBigDecimal("q"), BigDecimal::add);
		}
		return JSON.toJSONString(picks);
	}
}
