// Stand-in for the master-data application's manufacturing system-parameter reader (kd.bd.mpdm): context "sysparams" {form: {key: value}} of the data file.
package kd.bd.mpdm.common.utils;

import kd.bos.host.Store;

public class ManuSysParameterUtil {

	public static String getQmcSystemProp(String paramForm, String key) {
		return Store.get().context("sysparams", paramForm).getString(key);
	}
}
