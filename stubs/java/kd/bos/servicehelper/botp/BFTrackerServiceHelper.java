// Stand-in for the platform's business-flow tracker: follows "botp_link" records {srcentity, srcid, tgtentity, tgtid}.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	/** All bills downstream of the given ones, directly or through other bills, by entity. */
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		Map<String, HashSet<Long>> targets = new HashMap<>();
		Set<String> seen = new HashSet<>();
		Deque<Object[]> todo = new ArrayDeque<>();
		Arrays.stream(ids).forEach(id -> todo.add(new Object[] { entity, id }));
		while (!todo.isEmpty()) {
			Object[] bill = todo.poll();
			QFilter filter = new QFilter("srcentity", "=", bill[0]).and("srcid", "=", bill[1]);
			for (DynamicObject link : QueryServiceHelper.query("botp_link", "tgtentity,tgtid", filter.toArray())) {
				String tgtEntity = link.getString("tgtentity");
				Long tgtId = link.getLong("tgtid");
				if (seen.add(tgtEntity + "/" + tgtId)) {
					targets.computeIfAbsent(tgtEntity, k -> new HashSet<>()).add(tgtId);
					todo.add(new Object[] { tgtEntity, tgtId });
				}
			}
		}
		return targets;
	}
}
