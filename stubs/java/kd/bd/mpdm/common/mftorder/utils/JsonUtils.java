// Stand-in for the master-data application's JSON helper (kd.bd.mpdm); declared, behaviour in issue 5.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

public class JsonUtils {

	public static List<Long> jsonToList(String json) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
