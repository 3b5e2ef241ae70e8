package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Builds the push parameter from selected work-order entries to picking, return and apply bills. */
public class MftOrderToProorderUtil {

	/**
	 * The component-list rows (pom_mftstock stockentry) of the selected order entries, from the bill's
	 * selected rows or the list's selection: rows still to issue (unissueqty > 0) for pick and apply,
	 * rows issued (actissuebaseqty > 0) for return.
	 */
	public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String pushType) {
		List<Object> entryIds = new ArrayList<>();
		if (billView != null) {
			EntryGrid grid = billView.getControl("treeentryentity");
			for (int row : grid.getSelectRows()) {
				entryIds.add(billView.getModel().getEntryRowEntity("treeentryentity", row).getPkValue());
			}
		} else {
			for (ListSelectedRow row : ((BillList) listView.getControl("billlistap")).getSelectedRows()) {
				entryIds.add(row.getEntryPrimaryKeyValue());
			}
		}
		String qty = "pushreturn".equals(pushType) ? "stockentry.actissuebaseqty" : "stockentry.unissueqty";
		ConvertOpParameter parameter = new ConvertOpParameter();
		for (DynamicObject r : QueryServiceHelper.query("pom_mftstock", "id,billno,org,stockentry.id",
				new QFilter[] { new QFilter("orderentryid", "in", entryIds), new QFilter(qty, ">", 0) })) {
			parameter.getSelectedRows().add(new ListSelectedRow(r.get("id"), r.get("stockentry.id"), r.getString("billno"), r.getLong("org")));
		}
		return parameter;
	}
}
