// Stand-in for the platform's numbering rules: prefix plus the entity's record count + 1, skipping numbers in use.
package kd.bos.servicehelper.coderule;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/* context "coderule": {"<entity>": "<prefix>"}; without one the prefix is "<entity>-". */
public class CodeRuleServiceHelper {
	public static String getNumber(String entity, DynamicObject obj, String orgId) {
		JSONObject rules = Store.get().context().getJSONObject("coderule");
		String prefix = rules != null && rules.containsKey(entity) ? rules.getString(entity) : entity + "-";
		Set<String> used = new HashSet<>();
		for (JSONObject record : Store.get().raw(entity)) {
			used.add(record.getString("billno"));
			used.add(record.getString("number"));
		}
		int seq = Store.get().raw(entity).size() + 1;
		while (used.contains(prefix + seq)) {
			seq++;
		}
		return prefix + seq;
	}
}
