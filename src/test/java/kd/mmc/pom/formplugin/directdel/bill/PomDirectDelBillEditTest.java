/*
 * Exercises PomDirectDelBillEdit on pom_directdelbill through a Host: source and target bill
 * filters, picking or typing source and target rows, batch and lot handling, quantity checks,
 * automatic allocation, log and order links, audit refresh and the repair of stored data on load.
 * Each test starts from a fresh Host, and most build on purchaseRow.
 */
package kd.mmc.pom.formplugin.directdel.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class PomDirectDelBillEditTest {
	private static final String OPEN = "open pom_directdelbill kd.mmc.pom.formplugin.directdel.bill.PomDirectDelBillEdit";
	private Host host;

	@Before
	public void setUp() {
		host = new Host("src/test/resources/pomdirectdelbilledit/data.json");
	}

	/**
	 * Joins each command's output with a newline so one assertion can search the whole run.
	 */
	private String run(String... commands) {
		StringBuilder out = new StringBuilder();
		for (String c : commands) {
			out.append(host.exec(c)).append('\n');
		}
		return out.toString();
	}

	/**
	 * Reads from the first page's model and reduces reference values to their primary key; the
	 * tests pass -1 for header fields.
	 */
	private Object value(String field, int row) {
		Object v = host.pages.get(0).model.getValue(field, row);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/**
	 * compareTo ignores scale, so "3" equals a stored 3.000.
	 */
	private static void assertQty(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
	}

	/** A new purchase-sourced bill with purchase order row 11 picked into sou_entry row 0. */
	private String purchaseRow() {
		// "select 6:11" picks entry 11 of bill 6 from the source list that clicking sou_billno
		// opens.
		return run(OPEN, "set billtype 1", "set sourcebill \"pm_purorderbill\"", "set inventorg 101", "set supplier 41", "op newentry",
				"click sou_billno", "select 6:11", "close");
	}

	@Test
	public void sourceBillFilterFollowsType() {
		// Before a type is set the picker is cancelled with a tip. Type 1 limits it to purchase
		// orders and type 2 to the two report bills.
		String out = run(OPEN, "f7 sourcebill", "set billtype 1", "f7 sourcebill", "set billtype 2", "f7 sourcebill");
		assertTrue(out, out.contains("tip: 请填写“直送类型”。\nf7 sourcebill: cancelled"));
		assertTrue(out, out.contains("filters=[(id = pm_purorderbill)]"));
		assertTrue(out, out.contains("filters=[(id in [sfc_processreportbill, pom_mftorderreport])]"));
	}

	@Test
	public void warehouseFilterNeedsStoreOrg() {
		// The warehouse picker is cancelled while the row has no store org; after purchaseRow it
		// offers only warehouse 31.
		String out = run(OPEN, "op newentry", "f7 sou_warehouse 0");
		assertTrue(out, out.contains("f7 sou_warehouse: cancelled"));
		purchaseRow();
		assertTrue(run("f7 sou_warehouse 0").contains("bd_warehouse filters=[(id in [31])]"));
	}

	@Test
	public void pickSourceRowsFromList() {
		String out = purchaseRow();
		// In this data the base quantity converts to the entry quantity at 10 to 1, so 30 gives 3.
		assertTrue(out, out.contains("(billentry.baseqty-billentry.joinbaseqty > 0)"));
		assertEquals("PO-1", value("sou_billno", 0));
		assertEquals(11L, value("sou_entryid", 0));
		assertEquals(61L, value("sou_materialinv", 0));
		assertEquals("bd_materialpurchaseinfo", value("sou_materialtype", 0));
		assertQty("30", value("sou_candirdelbaseqty", 0));
		assertQty("3", value("sou_dirdelqty", 0));
		// A second pick excludes entry 11, which is already on the bill.
		out = run("click sou_billno");
		assertTrue(out, out.contains("(billentry.id not in [11])"));
	}

	@Test
	public void typeSourceBillNumber() {
		run(OPEN, "set billtype 2", "set sourcebill \"pom_mftorderreport\"", "set org 100", "set inventorg 101", "op newentry");
		// An unknown number gives a tip and leaves the entry id at 0; MR-1 fills the row, and a
		// blank number clears the id again.
		assertTrue(run("set sou_billno \"MR-X\" 0").contains("tip: 送货方单据“MR-X”不满足条件或者无对应单据数据。"));
		assertEquals(0L, value("sou_entryid", 0));
		run("set sou_billno \"MR-1\" 0");
		assertEquals("MR-1", value("sou_billno", 0));
		assertEquals(21L, value("sou_entryid", 0));
		assertEquals("MO-1", value("sou_orderno", 0));
		assertEquals("bd_materialmftinfo", value("sou_materialtype", 0));
		assertQty("6", value("sou_dirdelbaseqty", 0));
		run("set sou_billno \"\" 0");
		assertEquals(0L, value("sou_entryid", 0));
	}

	@Test
	public void pickTargetRowsFromList() {
		purchaseRow();
		// The target list is filtered by the source row's material master 500, and the two
		// selected entries fill target rows 0 and 1.
		String out = run("set targetbill \"pom_mftstock\"", "row tar_entry 0", "op newentry", "click tar_billno", "select 13:33 13:34", "close");
		assertTrue(out, out.contains("(stockentry.materielmasterid in [500])"));
		assertEquals(33L, value("tar_entryid", 0));
		assertEquals(34L, value("tar_entryid", 1));
		assertEquals("MO-1", value("tar_orderno", 1));
		assertQty("9", value("tar_qty", 1));
	}

	@Test
	public void typeTargetBillNumber() {
		run(OPEN, "set inventorg 101", "set targetbill \"pom_mftstock\"", "row tar_entry 0", "op newentry");
		assertTrue(run("set tar_billno \"MS-X\" 0").contains("tip: 收货方单据“MS-X”不满足条件或者无对应单据数据。"));
		run("set tar_billno \"MS-1\" 0");
		assertEquals("MS-1", value("tar_billno", 0));
		assertEquals(33L, value("tar_entryid", 0));
	}

	@Test
	public void typedBatchNumberIsCleaned() {
		purchaseRow();
		// Typing a batch number trims the full-width space as well as the ordinary one, and clears
		// the picked lot.
		run("set sou_lot 71 0", "set sou_batchno \"\u3000L-1 \" 0");
		assertEquals("L-1", value("sou_batchno", 0));
		assertNull(value("sou_lot", 0));
	}

	@Test
	public void lotMasterPicker() {
		purchaseRow();
		// With the INV0003 parameter off the lot picker is refused. Once on, it opens filtered by
		// material 500, and closing it writes both the lot number and lot id.
		Store.get().context().getJSONObject("sysparams").getJSONObject("sbs_scmcapplevelparam").put("INV0003", false);
		assertTrue(run("click sou_batchno").contains("tip: 未启用批号主档。"));
		Store.get().context().getJSONObject("sysparams").getJSONObject("sbs_scmcapplevelparam").put("INV0003", true);
		String out = run("click sou_batchno");
		assertTrue(out, out.contains("form opened: mpdm_selectlot show=Modal params={filter=(material = 500), "
				+ "lotnumField=sou_entry.sou_batchno, lotidfield=sou_lot, showdata=1} callback=PomDirectDelBillEdit:mpdm_selectlot"));
		run("close {\"lotnumber\": \"L-1\", \"lotid\": 71}");
		assertEquals("L-1", value("sou_batchno", 0));
		assertEquals(71L, value("sou_lot", 0));
		Store.get().raw("mpscmm_lotbillconfig").clear();
		assertTrue(run("click sou_batchno").contains("tip: 未找到批号配置。"));
	}

	@Test
	public void quantityIsCheckedAndConverted() {
		purchaseRow();
		// 40 exceeds the 30 available, so the value is put back to 30; 20 is accepted and converts
		// to 2.
		assertTrue(run("set sou_dirdelbaseqty 40 0").contains("tip: 本次直送基本数量不能大于可直送基本数量。"));
		assertQty("30", value("sou_dirdelbaseqty", 0));
		run("set sou_dirdelbaseqty 20 0");
		assertQty("2", value("sou_dirdelqty", 0));
	}

	@Test
	public void orderOpensFromLink() {
		run(OPEN + " 9");
		assertTrue(run("link sou_orderno 0").contains("form opened: pom_mftorder pk=80 status=EDIT show=MainNewTabPage"));
		assertTrue(run("link tar_orderseq 0").contains("form opened: pom_mftorder pk=80"));
	}

	@Test
	public void autoMatchPairsRowsByMaterial() {
		purchaseRow();
		// A source of 10 is allocated over target entries 33 and 34 as 4 and 6.
		run("set sou_dirdelbaseqty 10 0", "set targetbill \"pom_mftstock\"", "row tar_entry 0", "op newentry", "click tar_billno",
				"select 13:33 13:34", "close", "op automatch");
		assertQty("4", value("allo_qty", 0));
		assertQty("6", value("allo_qty", 1));
		assertEquals(34L, value("allo_tarentryid", 1));
		run("set sou_dirdelbaseqty 3 0");
		// Lowering the source to 3 makes automatch ask first. No keeps the two allocation rows,
		// while Yes rebuilds a single row of 3.
		assertTrue(run("op automatch").contains("confirm checkContinue (YesNo)"));
		run("confirm No");
		assertEquals(2, host.pages.get(0).model.getEntryRowCount("allo_entry"));
		assertTrue(run("op automatch").contains("confirm checkContinue (YesNo)"));
		run("confirm Yes");
		assertEquals(1, host.pages.get(0).model.getEntryRowCount("allo_entry"));
		assertQty("3", value("allo_qty", 0));
	}

	@Test
	public void errorDataLogsOpen() {
		run(OPEN + " 9");
		// An open bill lists its logs 52 and 53, and log 51 is absent from the store; once status
		// is C a single log, 54, opens for edit.
		assertTrue(run("op errordatadeal").contains("form opened: pom_directsend_log show=MainNewTabPage params={isshowtoolbarap=yes} filters=[(id in [52, 53])]"));
		assertNull(Store.get().load("pom_directsend_log", 51));
		run("set billstatus \"C\"");
		assertTrue(run("op errordatadeal").contains("form opened: pom_directsend_log pk=54 status=EDIT"));
	}

	@Test
	public void auditRefreshesTheBill() {
		run(OPEN + " 9");
		// The stored status is changed behind the page, and audit brings it in through a refresh.
		Store.get().raw("pom_directdelbill").get(0).put("billstatus", "C");
		assertTrue(run("op audit").contains("op refresh (pom_directdelbill): ok"));
		assertEquals("C", value("billstatus", -1));
	}

	@Test
	public void oldDataIsRepairedOnLoad() {
		// Loading bill 9 fills the allocation row's production-order and inbound ids in the store
		// and sets directdeltstatus to C; bill 10 gets its purchase-inbound ids.
		assertTrue(run(OPEN + " 9").contains("op refresh"));
		DynamicObject row = Store.get().load("pom_directdelbill", 9).getDynamicObjectCollection("allo_entry").get(0);
		assertEquals(7001L, row.getLong("proorderid"));
		assertEquals(7002L, row.getLong("proorderentryid"));
		assertEquals(7101L, row.getLong("manuinbillid"));
		assertEquals(0L, row.getLong("purinbillid"));
		assertEquals("C", value("directdeltstatus", -1));
		run(OPEN + " 10");
		assertEquals(7201L, value("purinbillid", 0));
		assertEquals(7202L, value("purinbillentryid", 0));
	}
}
