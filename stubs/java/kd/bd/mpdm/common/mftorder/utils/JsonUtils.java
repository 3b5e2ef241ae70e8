// Stand-in for the master-data application's JSON helper (kd.bd.mpdm), done with fastjson.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

	/** A JSON array of ids; empty for blank text. */
	public static List<Long> jsonToList(String json) {
		return json == null || json.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(json, Long.class);
	}
}
