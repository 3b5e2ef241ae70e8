// Stand-in for the MRP kit-analysis (CPS) service (called by name through DispatchServiceHelper): records a calculation log.
package kd.mmc.mrp.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class IRunCPSService {
	/** A new mrp_cps_calc_log of the plan with one row per [bill id, entry id]; returns its id. */
	public Long startCPS(Long planId, String entity, List<Long[]> billEntryIds) {
		DynamicObject log = Store.get().newObject("mrp_cps_calc_log");
		log.set("cpsplan", planId);
		log.set("billentity", entity);
		for (Long[] ids : billEntryIds) {
			DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
			row.set("billid", ids[0]);
			row.set("billentryid", ids[1]);
		}
		return (Long) Store.get().save(log);
	}
}
