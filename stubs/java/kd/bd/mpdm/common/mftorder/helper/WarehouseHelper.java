// Stand-in for the master-data application's warehouse helper (kd.bd.mpdm): finished-initialisation warehouses from im_warehousesetup.
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WarehouseHelper {

	/** Warehouses of the org whose stock initialisation is finished (im_warehousesetup startstatus "B"). */
	public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
		return QueryServiceHelper.query("im_warehousesetup", "warehouse",
				new QFilter("org", "=", orgId).and("startstatus", "=", "B").toArray()).stream()
				.map(r -> r.getLong("warehouse")).toArray(Long[]::new);
	}

	/** Warehouses of the row's supply org whose initialisation is finished; without a supply org a tip and no picker. */
	public static void warehouseBeforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent e, String supplyOrgKey, String tip) {
		DynamicObject org = (DynamicObject) plugin.getModel().getValue(supplyOrgKey, e.getRow());
		if (org == null) {
			plugin.getView().showTipNotification(tip);
			e.setCancel(true);
			return;
		}
		e.getFormShowParameter().getListFilterParameter().getQFilters()
				.add(new QFilter("id", QCP.in, getAllFinishInitWarehouseIDs(org.getLong("id"))));
	}
}
