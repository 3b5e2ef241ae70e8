// Stand-in for the master-data application's stock-generation helper (kd.bd.mpdm): owners of an inventory org from bos_org_relation.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MPDMMftGenStocksUtils {

	/** The accounting orgs (view "10") that the inventory org (view "05") keeps stock for. */
	public static List<Object> getOwners(Long orgId) {
		return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
	}
}
