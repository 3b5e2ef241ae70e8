// Stand-in for the master-data application's restructure route helper (kd.bd.mpdm): target operations from the order's technique and the route.
package kd.bd.mpdm.business.splitandrestruct.util;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RestructurManftechRouteUtils {

	/** The manufacturing technique (sfc_manftech) of an order entry, or null. */
	public static DynamicObject getManftechByOrderEntryId(Long orderEntryId) {
		return BusinessDataServiceHelper.loadSingle("sfc_manftech", new QFilter[] { new QFilter("mftentryseq", "=", orderEntryId) });
	}

	public static void setToEntryentity(IDataModel model, DynamicObject manftech, DynamicObject route, String splitOprNo) {
		setToEntryentity(model.getDataEntity(), manftech, route, splitOprNo);
	}

	/**
	 * Rebuilds the bill's toentryentity: the technique's valid operations up to the split operation
	 * (change type "A", kept) and then the route's operations after it (change type "B").
	 */
	public static void setToEntryentity(DynamicObject bill, DynamicObject manftech, DynamicObject route, String splitOprNo) {
		DynamicObjectCollection to = bill.getDynamicObjectCollection("toentryentity");
		to.clear();
		int split = NumberUtils.toInt(splitOprNo);
		if (manftech != null) {
			for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
				if (!opr.getBoolean("oprinvalid") && NumberUtils.toInt(opr.getString("oprno")) <= split) {
					addRow(to, opr, "A", route);
				}
			}
		}
		for (DynamicObject opr : route.getDynamicObjectCollection("oprentryentity")) {
			if (NumberUtils.toInt(opr.getString("oprno")) > split) {
				addRow(to, opr, "B", route);
			}
		}
	}

	private static void addRow(DynamicObjectCollection to, DynamicObject opr, String changeType, DynamicObject route) {
		DynamicObject row = to.addNew();
		row.set("tooprparent", opr.getString("oprparent"));
		row.set("tooprno", opr.getString("oprno"));
		row.set("tooproperation", opr.get("oproperation"));
		row.set("tooprdescription", opr.getString("oprdescription"));
		row.set("tooprworkcenter", opr.get("oprworkcenter"));
		row.set("tooprunit", route.get("unit"));
		row.set("tochangetype", changeType);
	}
}
