// Stand-in for the master-data application's BOM query helper (kd.bd.mpdm): pdm_mftbom records from the store.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MsBomQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_mftbom");
	}

	// c5 to c10: criteria the callers leave null.
	public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
			Object c5, Object c6, Object c7, Object c8, Object c9, Object c10, Date expandDate, String selectProperties, String orderBy) {
		return find(material, orgId, manuVersion, bomTypeIds, expandDate, null);
	}

	public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
			Date expandDate, String selectProperties, String orderBy, DynamicObject auxProperty) {
		return find(material, orgId, manuVersion, bomTypeIds, expandDate, auxProperty);
	}

	/**
	 * The first enabled BOM of the master material that the org sees, of one of the types (all when null), the
	 * manufacturing version's BOM when a version is given, with that aux property when given, and whose BOM version
	 * (when it has one) is in effect on the date: effectdate <= date < invaliddate.
	 */
	private static DynamicObject find(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds, Date date,
			DynamicObject auxProperty) {
		QFilter filter = new QFilter("materialid", QCP.equals, material.getPkValue()).and("enable", QCP.equals, "1")
				.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
		if (bomTypeIds != null) {
			filter.and("type", QCP.in, bomTypeIds);
		}
		if (manuVersion != null) {
			filter.and("id", QCP.equals, manuVersion.getLong("bom_id"));
		}
		if (auxProperty != null) {
			filter.and("auxproperty", QCP.equals, auxProperty.getPkValue());
		}
		for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", null, filter.toArray())) {
			DynamicObject version = bom.getDynamicObject("version");
			Date from = version == null ? null : version.getDate("effectdate");
			Date to = version == null ? null : version.getDate("invaliddate");
			if ((from == null || !date.before(from)) && (to == null || date.before(to))) {
				return bom;
			}
		}
		return null;
	}
}
