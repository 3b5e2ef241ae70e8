// Stand-in for the master-data application's direct-send entry helper (kd.bd.mpdm); declared, behaviour in issue 4.
package kd.bd.mpdm.common.directsend;

import java.util.List;
import java.util.Map;

public class GenEntryUtils {

	public static void sencondDealResults(List<Map<String, Object>> results, String srcForm) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}

	public static List<Long> getAllPermissionOrgs() {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}
}
