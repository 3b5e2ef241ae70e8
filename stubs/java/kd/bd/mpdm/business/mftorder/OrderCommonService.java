// Stand-in for the master-data application's order common service (kd.bd.mpdm); declared, behaviour in issue 6.
package kd.bd.mpdm.business.mftorder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderCommonService {

	public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}
}
