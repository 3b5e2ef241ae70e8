// Stand-in for the master-data application's stock-change bill base plug-in (kd.bd.mpdm); declared, behaviour in issue 6.
package kd.bd.mpdm.formplugin.stockchange;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class StockChangeTplEdit extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	protected int getSelectEntryRowIndex() {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}
}
