// Stand-in for the master-data application's manufacturing system-parameter reader (kd.bd.mpdm): context "sysparams" {form: {key: value}} of the data file.
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class ManuSysParameterUtil {

	public static String getQmcSystemProp(String paramForm, String key) {
		JSONObject params = Store.get().context().getJSONObject("sysparams");
		JSONObject form = params == null ? null : params.getJSONObject(paramForm);
		return form == null ? null : form.getString(key);
	}
}
