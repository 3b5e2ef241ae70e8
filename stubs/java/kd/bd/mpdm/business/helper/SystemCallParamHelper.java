// Stand-in for the master-data application's system-switch reader (kd.bd.mpdm); declared, behaviour in issue 4.
package kd.bd.mpdm.business.helper;

public class SystemCallParamHelper {

	public static boolean isEnable(String paramForm, String key) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}
}
