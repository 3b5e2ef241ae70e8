// Stand-in for the master-data application's order common service (kd.bd.mpdm): picks one process route.
package kd.bd.mpdm.business.mftorder;

import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderCommonService {

	/** The route with the lowest number, null when there is none. */
	public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
		return routes.values().stream().min(Comparator.comparing(r -> r.getString("number"))).orElse(null);
	}
}
