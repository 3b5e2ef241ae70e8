// Stand-in for the master-data application's manufacturing system-parameter reader (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.utils;

public class ManuSysParameterUtil {

	public static String getQmcSystemProp(String paramForm, String key) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
