// Stand-in for the platform's org structure: "bos_org_relation" records and the bos_org parent chain.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * bos_org_relation {fromorg, fromtype, toorg, totype}: org fromorg, in its function fromtype (a view code such
 * as "04"), serves org toorg in function totype. The company of an org is the org itself or its nearest
 * ancestor through bos_org "parent" with "fiscompany" true.
 */
public class OrgUnitServiceHelper {
	public static List<Long> getAllToOrg(String fromType, String toType, Long orgId) {
		return related("fromorg", orgId, "fromtype", fromType, "totype", toType, "toorg");
	}

	/** includeSelf adds the org itself in front when it is not related to itself. */
	public static List<Long> getAllToOrg(String fromType, String toType, Long orgId, boolean includeSelf) {
		List<Long> orgs = getAllToOrg(fromType, toType, orgId);
		if (includeSelf && !orgs.contains(orgId)) {
			orgs.add(0, orgId);
		}
		return orgs;
	}

	public static List<Long> getFromOrgs(String toType, Long orgId, String fromType) {
		return related("toorg", orgId, "totype", toType, "fromtype", fromType, "fromorg");
	}

	/** The two flags are not modelled. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean flag1, boolean flag2) {
		Map<String, Object> company = new HashMap<>();
		JSONObject org = org(orgId);
		while (org != null && !org.getBooleanValue("fiscompany")) {
			org = org(org.getLong("parent"));
		}
		if (org != null) {
			company.put("id", org.getLong("id"));
			company.put("number", org.getString("number"));
			company.put("name", org.getString("name"));
		}
		return company;
	}

	private static JSONObject org(Long id) {
		for (JSONObject org : Store.get().raw("bos_org")) {
			if (org.getLong("id").equals(id)) {
				return org;
			}
		}
		return null;
	}

	private static List<Long> related(String orgField, Long orgId, String typeField, String type, String otherTypeField,
			String otherType, String resultField) {
		QFilter filter = new QFilter(orgField, "=", orgId).and(typeField, "=", type).and(otherTypeField, "=", otherType);
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject relation : QueryServiceHelper.query("bos_org_relation", resultField, filter.toArray())) {
			orgs.add(relation.getLong(resultField));
		}
		return orgs;
	}
}
