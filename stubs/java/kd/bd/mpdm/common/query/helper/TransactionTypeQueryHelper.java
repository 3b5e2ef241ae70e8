// Stand-in for the master-data application's transaction type query helper (kd.bd.mpdm): the mpdm_transactproduct record by id from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
	}
}
