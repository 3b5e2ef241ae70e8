// Stand-in for the master-data application's report helper (kd.bd.mpdm); declared, behaviour in issue 3.
package kd.bd.mpdm.common.mftorder.utils;

public class ReportUtils {

	public static Long getDefaultHeadOrg(String appId, String entity) {
		throw new UnsupportedOperationException("issue 3: Part replacement, alert and report");
	}
}
