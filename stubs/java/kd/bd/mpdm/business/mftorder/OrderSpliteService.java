// Stand-in for the master-data application's split-order service (kd.bd.mpdm): lists the orders split from entries.
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderSpliteService {

	/** The pom_mftorder records of those orgs split from the entries (treeentryentity.splitsrcentryid), as a list; a tip when none. */
	public static void viewSplitOrder(List<Object> entryIds, List<Long> orgIds, IFormView view) {
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("pom_mftorder", new QFilter[] {
				new QFilter("org", "in", orgIds), new QFilter("treeentryentity.splitsrcentryid", "in", entryIds) }, null, -1);
		if (ids.isEmpty()) {
			view.showTipNotification("No orders were split from the selected entries.");
			return;
		}
		ListShowParameter p = ShowFormHelper.createShowListForm("pom_mftorder", true);
		p.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(p);
	}
}
