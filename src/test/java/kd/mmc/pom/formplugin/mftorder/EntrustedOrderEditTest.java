/*
 * Checks EntrustedOrderEdit on pom_mftorder through a Host. It covers new-bill defaults, blocked
 * change, the save option, and picking an outsourcing purchase order that writes source links into
 * the clicked entry row and the header. It also covers clearing that pick and rejecting a typed
 * order number.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;

public class EntrustedOrderEditTest {
	private static final String OPEN = "open pom_mftorder kd.mmc.pom.formplugin.mftorder.EntrustedOrderEdit";
	private Host host;

	@Before
	public void setUp() {
		host = new Host("src/test/resources/entrustedorderedit/data.json");
	}


	@Test
	public void defaultsOnNewBill() {
		// A new bill gets org, bill type and transaction type; with the page parameter isaddNew
		// set to "1" the bill type stays null.
		assertEquals("org = 100\nbilltype = 1478294224494438400\ntransactiontype = 74", host.exec(OPEN, "show org billtype transactiontype"));
		assertEquals("billtype = null\ntransactiontype = 74", host.exec("param isaddNew \"1\"", OPEN, "show billtype transactiontype"));
	}

	@Test
	public void operationGuard() {
		host.exec(OPEN + " 1");
		// Change is refused with a tip, while save passes the planInvokeOrderSave option.
		assertEquals("tip: 受托工单不支持变更。\nop change (pom_mftorder): cancelled", host.exec("op change"));
		assertEquals("op save (pom_mftorder): ok {planInvokeOrderSave=restructInvokeOrderSave}", host.exec("op save"));
	}

	@Test
	public void pickOutsourcingOrderAndWriteLinksBack() {
		// The pick needs a transaction type and a row with an operation; row 0 opens the audited
		// orders whose entries come from 7001.
		assertEquals("tip: 请填写生产事务类型。\nclick purordertext: cancelled", host.exec(OPEN + " 2", "click purordertext"));
		assertEquals("tip: 选中分录行未关联工序。\nclick purordertext: cancelled", host.exec(OPEN + " 1", "row treeentryentity 1", "click purordertext"));
		assertEquals("form opened: pm_om_purorderbill show=Modal filters=[(billstatus = C), (billentry.srcbillentryid = 7001)] "
				+ "callback=EntrustedOrderEdit:purordertext page=page3", host.exec("row treeentryentity 0", "click purordertext"));
		host.exec("select 41:411", "close");
		// The replaceAll drops the lines for row 1 so that only row 0 and the header are compared.
		assertEquals("purordertext[0] = PO-1\nbizsourcebillid[0] = 41\nbizsourceentryid[0] = 411\nbizsourcenumber[0] = PO-1\n"
				+ "bizsourceseq[0] = 1\nbizsourcebilltypee[0] = pm_om_purorderbill\nentrybizsourcenumber = PO-1\nentrybizsourceseq = 1",
				host.exec("show purordertext bizsourcebillid bizsourceentryid bizsourcenumber bizsourceseq bizsourcebilltypee entrybizsourcenumber entrybizsourceseq")
						.replaceAll("\n[a-z]+\\[1\\] = [^\n]*", ""));
		// Clearing the text resets the row's entry id to 0 and the header number to blank.
		assertEquals("purordertext[0] = \nbizsourceentryid[0] = 0\nentrybizsourcenumber = ",
				host.exec("set purordertext \"\" 0", "show purordertext bizsourceentryid entrybizsourcenumber").replaceAll("\n[a-z]+\\[1\\] = [^\n]*", ""));
	}

	@Test
	public void pickedOrderGoesToTheClickedRowOfASelection() {
		// rows 1 and 0 are selected, row 0 (the one with an operation) has the focus
		host.exec(OPEN + " 1", "row treeentryentity 1 0", "click purordertext", "select 41:411", "close");
		assertEquals("purordertext[0] = PO-1\npurordertext[1] = \nbizsourceentryid[0] = 411\nbizsourceentryid[1] = 0",
				host.exec("show purordertext bizsourceentryid"));
	}

	@Test
	public void typedOrderNumberIsRejected() {
		// A typed number is refused with an error and the text is cleared.
		assertEquals("error: 工序委外订单请使用f7选择。", host.exec(OPEN + " 1", "set purordertext \"PO-9\" 0"));
		assertEquals("purordertext[0] = ", host.exec("show purordertext").split("\n")[0]);
	}
}
