// Stand-in for the master-data application's stock-generation helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

public class MPDMMftGenStocksUtils {

	public static List<Object> getOwners(Long orgId) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
