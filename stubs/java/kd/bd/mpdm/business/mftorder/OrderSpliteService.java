// Stand-in for the master-data application's split-order service (kd.bd.mpdm); declared, behaviour in issue 5.
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.form.IFormView;

public class OrderSpliteService {

	public static void viewSplitOrder(List<Object> entryIds, List<Long> orgIds, IFormView view) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
