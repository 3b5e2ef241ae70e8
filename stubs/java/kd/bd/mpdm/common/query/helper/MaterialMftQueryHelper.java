// Stand-in for the master-data application's manufacturing material query helper (kd.bd.mpdm): the bd_materialmftinfo record by id from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
	}
}
