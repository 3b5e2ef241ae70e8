// Stand-in for the platform's permission service, answered from the data file's context "permissions".
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

/*
 * context "permissions": [{"entity": "pom_issueplancalc", "permItem": "47150e89000000ac", "org": 100}, ...]
 * grants the current user that item on that entity in that org; an entry without "org" grants it in every
 * org, without "entity" or "permItem" any entity or item. No "permissions" key: every permission everywhere.
 */
public class PermissionServiceHelper {
	public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
		HasPermOrgResult result = getAllPermOrgs(userId, appId, entity, permItem);
		return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
		JSONArray permissions = Store.get().context().getJSONArray("permissions");
		if (permissions == null) {
			return new HasPermOrgResult(new ArrayList<>(), true);
		}
		List<Long> orgs = new ArrayList<>();
		for (int i = 0; i < permissions.size(); i++) {
			JSONObject p = permissions.getJSONObject(i);
			if (matches(p, "entity", entity) && matches(p, "permItem", permItem)) {
				if (!p.containsKey("org")) {
					return new HasPermOrgResult(new ArrayList<>(), true);
				}
				orgs.add(p.getLong("org"));
			}
		}
		return new HasPermOrgResult(orgs, false);
	}

	private static boolean matches(JSONObject permission, String key, String value) {
		return !permission.containsKey(key) || permission.getString(key).equals(value);
	}
}
