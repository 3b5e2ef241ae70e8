// Stand-in for the master-data application's process-route query helper (kd.bd.mpdm): process routes of a material.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MsProcessRouteQueryHelper {

	/**
	 * Audited pdm_route records of the material's master that the org may use, by id; with a WBS only those of that WBS,
	 * WBS 0 or none. The other criteria are not used (pdm_route has no requirement type).
	 */
	public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject material, DynamicObject org, Object c3, Object c4,
			DynamicObject requireType, DynamicObject wbs, Object c7, Object c8, Object c9) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue())
				.and("material", "=", material.getDynamicObject("masterid").getPkValue()).and("status", "=", "C");
		if (wbs != null) {
			filter.and(new QFilter("wbs", "=", wbs.getPkValue()).or("wbs", "=", 0L).or("wbs", "is null", null));
		}
		return BusinessDataServiceHelper.loadFromCache("pdm_route", null, filter.toArray());
	}

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_route");
	}
}
