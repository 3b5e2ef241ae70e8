// Stand-in for the master-data application's direct-send entry helper (kd.bd.mpdm): proposed quantities and permitted orgs.
package kd.bd.mpdm.common.directsend;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class GenEntryUtils {

	/** Proposes the whole available base quantity for direct delivery, and its quantity in the row's unit. */
	public static void sencondDealResults(List<Map<String, Object>> results, String srcForm) {
		for (Map<String, Object> row : results) {
			BigDecimal baseQty = (BigDecimal) row.get("sou_candirdelbaseqty");
			row.put("sou_dirdelbaseqty", baseQty);
			row.put("sou_dirdelqty", UnitConvertHelper.calculateNewQty(baseQty, (Long) row.get("sou_baseunit"),
					(Long) row.get("sou_unit"), (Long) row.get("sou_mainmaterial"), new StringBuilder()));
		}
	}

	/** The orgs where the user may view direct-delivery bills; null when every org is allowed. */
	public static List<Long> getAllPermissionOrgs() {
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null,
				"pom_directdelbill", "47150e89000000ac");
		return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
	}
}
