// Stand-in for the master-data application's warehouse helper (kd.bd.mpdm); declared, behaviour in issues 4 and 7.
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WarehouseHelper {

	public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}

	public static void warehouseBeforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent e, String supplyOrgKey, String tip) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
