// Stand-in for the master-data application's split/restructure id queries (kd.bd.mpdm): org relations and bd_materialcostinfo records.
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class SplitResIdQuery {

	/** The first org that orgId, in view fromView, serves in view toView (bos_org_relation); 0 when none. */
	public static long getOrgForFormDefValue(long orgId, String fromView, String toView, String direction) {
		List<Long> orgs = OrgUnitServiceHelper.getAllToOrg(fromView, toView, orgId);
		return orgs.isEmpty() ? 0L : orgs.get(0);
	}

	/** Materials (masterid) with a cost record (bd_materialcostinfo) created by the cost org. */
	public static Set<Long> getCostMaterialInfoSet(long costOrgId) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject info : QueryServiceHelper.query("bd_materialcostinfo", "masterid", new QFilter("createorg", QCP.equals, costOrgId).toArray())) {
			ids.add(info.getLong("masterid"));
		}
		return ids;
	}
}
