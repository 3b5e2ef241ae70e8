// Stand-in for the master-data application's system-switch reader (kd.bd.mpdm): context "sysparams" {"<param form>": {"<key>": true}}.
package kd.bd.mpdm.business.helper;

import kd.bos.host.Store;

public class SystemCallParamHelper {

	public static boolean isEnable(String paramForm, String key) {
		return Store.get().context("sysparams", paramForm).getBooleanValue(key);
	}
}
