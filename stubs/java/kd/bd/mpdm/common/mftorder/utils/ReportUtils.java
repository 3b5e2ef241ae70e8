// Stand-in for the master-data application's report helper (kd.bd.mpdm): the default org of a report's filter.
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ReportUtils {
	/** The current org when the user may view the entity there, else the first org where he may; null when none. */
	public static Long getDefaultHeadOrg(String appId, String entity) {
		RequestContext rc = RequestContext.get();
		HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(), appId, entity, "47150e89000000ac");
		if (orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(rc.getOrgId())) {
			return rc.getOrgId();
		}
		return orgs.getHasPermOrgs().isEmpty() ? null : orgs.getHasPermOrgs().get(0);
	}
}
