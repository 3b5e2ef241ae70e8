// Stand-in for the master-data WBS service (called by name through DispatchServiceHelper): the WBS elements (bd_wbs) of a project.
package kd.bd.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BdWbsService {
	/** success, data (rows with wbsId), or errorMsg when no audited (status C) bd_project has the number; the other criteria are not used. */
	public Map<String, Object> queryBdWbs(String projectNumber, Object c2, Object c3, Object c4, Object c5) {
		Map<String, Object> result = new HashMap<>();
		boolean found = !Store.get().find("bd_project", new QFilter("number", "=", projectNumber).and("status", "=", "C").toArray()).isEmpty();
		result.put("success", found);
		if (!found) {
			result.put("errorMsg", "No audited project numbered " + projectNumber + ".");
			return result;
		}
		ArrayList<Map<String, Object>> data = new ArrayList<>();
		for (DynamicObject wbs : Store.get().find("bd_wbs", new QFilter("project.number", "=", projectNumber).toArray())) {
			Map<String, Object> row = new HashMap<>();
			row.put("wbsId", wbs.getPkValue());
			data.add(row);
		}
		result.put("data", data);
		return result;
	}
}
