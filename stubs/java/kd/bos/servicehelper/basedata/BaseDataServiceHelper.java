// Stand-in for the platform's basedata sharing: an org sees the records it created (field "createorg").
package kd.bos.servicehelper.basedata;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/** createorg = org; an entity that does not declare createorg is shared by every org. */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		if (Store.get().type(entity).fieldType("createorg") == null) {
			return new QFilter("id", "is not null", null);
		}
		return new QFilter("createorg", "=", orgId);
	}
}
