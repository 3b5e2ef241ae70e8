// Stand-in for the master-data application's system-switch reader (kd.bd.mpdm): context "sysparams" {"<param form>": {"<key>": true}}.
package kd.bd.mpdm.business.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class SystemCallParamHelper {

	public static boolean isEnable(String paramForm, String key) {
		JSONObject params = Store.get().context().getJSONObject("sysparams");
		return params != null && params.getJSONObject(paramForm) != null && params.getJSONObject(paramForm).getBooleanValue(key);
	}
}
