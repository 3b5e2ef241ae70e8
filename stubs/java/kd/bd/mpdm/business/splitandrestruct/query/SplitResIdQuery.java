// Stand-in for the master-data application's split/restructure id queries (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.Set;

public class SplitResIdQuery {

	public static long getOrgForFormDefValue(long orgId, String fromView, String toView, String direction) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static Set<Long> getCostMaterialInfoSet(long costOrgId) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
