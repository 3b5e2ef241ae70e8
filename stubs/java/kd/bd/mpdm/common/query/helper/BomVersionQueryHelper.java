// Stand-in for the master-data application's BOM version query helper (kd.bd.mpdm): the pdm_bomversion record by id from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomVersionQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_bomversion");
	}
}
