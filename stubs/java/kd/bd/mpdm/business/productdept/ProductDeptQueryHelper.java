// Stand-in for the master-data application's production-department query (kd.bd.mpdm): bos_adminorg records whose "org" is the production org.
package kd.bd.mpdm.business.productdept;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductDeptQueryHelper {

	public static Set<Long> getProductDeptIds(Long orgId) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject dept : QueryServiceHelper.query("bos_adminorg", "id", new QFilter("org", QCP.equals, orgId).toArray())) {
			ids.add(dept.getLong("id"));
		}
		return ids;
	}
}
