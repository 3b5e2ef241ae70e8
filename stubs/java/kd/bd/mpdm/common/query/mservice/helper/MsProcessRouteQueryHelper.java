// Stand-in for the master-data application's process-route query helper (kd.bd.mpdm): process routes of a material.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MsProcessRouteQueryHelper {

	/** Audited pdm_route records of the material's master that the org may use, by id; the other criteria are not used. */
	public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject material, DynamicObject org, Object c3, Object c4,
			DynamicObject requireType, DynamicObject wbs, Object c7, Object c8, Object c9) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue())
				.and("material", "=", material.getDynamicObject("masterid").getPkValue()).and("status", "=", "C");
		return BusinessDataServiceHelper.loadFromCache("pdm_route", null, filter.toArray());
	}

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_route");
	}
}
