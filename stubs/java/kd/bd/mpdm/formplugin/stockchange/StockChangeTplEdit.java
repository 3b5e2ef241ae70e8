// Stand-in for the master-data application's stock-change bill base plug-in (kd.bd.mpdm): new bill's org, stockentry row clicks and the selected row.
package kd.bd.mpdm.formplugin.stockchange;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;

public class StockChangeTplEdit extends AbstractBillPlugIn implements RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = getView().getControl("stockentry");
		grid.addRowClickListener(this);
	}

	/** A new bill's org is the user's current org. */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("org", RequestContext.get().getOrgId());
	}

	/** The first selected stockentry row, -1 when none is selected. */
	protected int getSelectEntryRowIndex() {
		int[] rows = ((EntryGrid) getView().getControl("stockentry")).getSelectRows();
		return rows.length > 0 ? rows[0] : -1;
	}
}
