// Stand-in for the master-data application's manufacturing-version query helper (kd.bd.mpdm): the mpdm_manuversion record by id from the store.
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsManuVersionQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_manuversion");
	}
}
