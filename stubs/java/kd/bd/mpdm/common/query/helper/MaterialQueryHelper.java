// Stand-in for the master-data application's material query helper (kd.bd.mpdm): the bd_material record by id from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
	}
}
