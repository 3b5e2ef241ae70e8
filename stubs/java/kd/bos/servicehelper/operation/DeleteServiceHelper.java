// Stand-in for the platform's delete service: removes matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		return Store.get().delete(entity, QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).toArray());
	}
}
