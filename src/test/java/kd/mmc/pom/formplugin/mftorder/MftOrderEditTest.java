/*
 * Drives the manufacturing order edit plugin through a scripted Host. The Host loads fixture data
 * from a JSON file, takes text commands such as open, row, set, show, item and op, and returns the
 * form's visible reactions as text. Each test gets a fresh Host from setUp, so store edits like an
 * added service flow or a cleared table stay inside that test. Most tests open bill 1, pick tree
 * entry rows, and compare the printed messages, tips, opened forms and field values with exact
 * expected strings.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class MftOrderEditTest {
	/**
	 * Reused open command; the trailing 1 is the primary key of the fixture bill to open.
	 */
	private static final String OPEN = "open pom_mftorder kd.mmc.pom.formplugin.mftorder.MftOrderEdit 1";
	private Host host;

	@Before
	public void setUp() {
		// Rebuilt before every test, so each test starts from the unchanged fixture.
		host = new Host("src/test/resources/mftorderedit/data.json");
	}


	@Test
	public void copyResetsLinesAndSetsDirectIssue() {
		assertEquals("", host.exec("copy pom_mftorder kd.mmc.pom.formplugin.mftorder.MftOrderEdit 1"));
		// After the copy, all three lines lose their in-stock flag and operation entry link, and
		// only the first line is marked for direct issue.
		assertEquals("viminstore[0] = false\nviminstore[1] = false\nviminstore[2] = false\noprentryid[0] = 0\noprentryid[1] = 0\n"
				+ "oprentryid[2] = 0\ndirectsend[0] = true\ndirectsend[1] = false\ndirectsend[2] = false",
				host.exec("show viminstore oprentryid directsend"));
	}

	@Test
	public void stockedInLinesAreLocked() {
		String out = host.exec(OPEN);
		// Opening must disable the first row's fields and print nothing else, which is why the
		// output may not contain a newline.
		assertTrue(out, out.startsWith("enable false row 0: id,seq,material,viminstore,") && !out.contains("\n"));
		// On an opened bill, as opposed to a copied one, the first line keeps directsend false.
		assertEquals("directsend[0] = false", host.exec("show directsend").split("\n")[0]);
	}

	@Test
	public void stockTotalOnInitBills() {
		// With no tree row chosen, setting the qualified inbound quantity leaves the header total
		// at 0.
		host.exec(OPEN, "set entryquainwaqty 4");
		assertEquals("entrystockqty = 0", host.exec("show entrystockqty"));
		// On row 1, 10 qualified plus 2 unqualified plus 1 scrap gives 13, which shows in the
		// header total and in stockqty[1].
		host.exec("row treeentryentity 1", "set entryquainwaqty 10", "set entryunquainwaqty 2", "set entryscrinwaqty 1");
		// Line two of the scrapqty listing is row 1, and it is appended so that one assertion
		// covers both show outputs.
		assertEquals("entrystockqty = 13\nstockqty[0] = 0\nstockqty[1] = 13\nstockqty[2] = 0\nscrinwaqty[1] = 1",
				host.exec("show entrystockqty stockqty").concat("\n").concat(host.exec("show scrinwaqty").split("\n")[1]));
		// Once billstatus is C, a new scrap quantity no longer changes the total, which stays 13.
		host.exec("set billstatus \"C\"", "set entryscrinwaqty 5");
		assertEquals("entrystockqty = 13", host.exec("show entrystockqty"));
	}

	@Test
	public void reportTotalsOnInitBills() {
		// Row 0 report figures: 8 qualified plus 1 work waste plus 1 material cost gives 10
		// reported, and 1 plus 1 gives 2 scrap.
		host.exec(OPEN, "row treeentryentity 0", "set entryqualifiedqty 8", "set entryworkwasteqty 1", "set entrymtlcostqty 1");
		assertEquals("entryrptqty = 10\nentryreportqty = 10\nentryscrapqty = 2",
				host.exec("show entryrptqty entryreportqty entryscrapqty"));
		assertEquals("reportqty[0] = 10 scrapqty[0] = 2 mtlcostqty[0] = 1",
				host.exec("show reportqty").split("\n")[0] + " " + host.exec("show scrapqty").split("\n")[0] + " " + host.exec("show mtlcostqty").split("\n")[0]);
	}

	@Test
	public void pushToPickReturnApply() {
		host.exec(OPEN);
		// Pushing with no row selected only asks for a selection.
		assertEquals("message: 请选择要执行的数据。", host.exec("item pushpick"));
		// Rows 0 and 1 together fail, and the reasons name the second line; the doubled backslash
		// matches a literal backslash-n in the output.
		assertEquals("message: 生产工单领料失败。 | 生产工单“MO-1 ”第2行分录，产品类型不为主产品。业务状态不允许为“挂起”。计划状态不为“下达”。\\n",
				host.exec("row treeentryentity 0 1", "item pushpick"));
		// Row 2 alone has no component-list data to push for an apply.
		assertEquals("message: 生产工单（编号：MO-1）关联的组件清单不存在需要下推的数据。", host.exec("row treeentryentity 2", "item pushapply"));
		// Row 0 alone opens the conversion form modally for entry 711 of component list MS-1.
		String out = host.exec("row treeentryentity 0", "item pushpick");
		assertTrue(out, out.startsWith("form opened: mft_botp_convertop show=Modal params={opparam={\"selectedRows\":[{\"billNo\":\"MS-1\","
				+ "\"entryPrimaryKeyValue\":711,\"mainOrgId\":100,\"primaryKeyValue\":71}]}}"));
		// The return push on the same selection reaches entry 712 instead.
		assertTrue(host.exec("item pushreturn").contains("\"entryPrimaryKeyValue\":712,"));
	}

	@Test
	public void generateChildOrders() {
		host.exec(OPEN);
		assertEquals("tip: 请选择要执行的数据。\nop genchildorder (pom_mftorder): cancelled", host.exec("op genchildorder"));
		// Rows 0 and 2 map to entry ids 11 and 13, the passId option is echoed, and the
		// child-expansion form opens with those ids and a callback to the edit plugin.
		assertEquals("op genchildorder (pom_mftorder): ok {billSelectRowList=[11,13], passId=[21,23]}\n"
				+ "form opened: pom_childexpend show=Modal params={entryid=[21, 23]} callback=MftOrderEdit:genchildorder page=page2",
				host.exec("row treeentryentity 0 2", "op genchildorder passId=[21,23]"));
		// Changing reworkqty on row 0 leaves unsaved changes, so the operation is cancelled with a
		// save-first tip.
		assertEquals("tip: 检测到有更改内容，请保存后再进行操作。\nop genchildorder (pom_mftorder): cancelled",
				host.exec("set reworkqty 1 0", "op genchildorder"));
	}

	@Test
	public void deleteLinesWithChildOrdersAfterConfirm() {
		host.exec(OPEN);
		// Row 2 deletes directly, while row 0 has child orders and needs a confirmation before
		// anything happens.
		assertEquals("op deleteentry (pom_mftorder): ok", host.exec("row treeentryentity 2", "op deleteentry"));
		assertEquals("confirm checkExistsChild (OKCancel): 生产工单第1行分录存在关联的下级工单，删除操作会同步删除下级所有工单。\n"
				+ "op deleteentry (pom_mftorder): cancelled", host.exec("row treeentryentity 0", "op deleteentry"));
		// Answering No prints nothing and keeps the line.
		assertEquals("", host.exec("confirm No"));
		// Only the part before the option map is compared after confirming Yes.
		assertEquals("op deleteentry (pom_mftorder): ok", host.exec("row treeentryentity 0", "op deleteentry", "confirm Yes").split(" \\{")[0]);
		// After both deletions a single line remains, renumbered to seq 1.
		assertEquals("seq[0] = 1", host.exec("show seq"));
	}

	@Test
	public void allToOut() {
		host.exec(OPEN);
		assertEquals("tip: 请选择要执行的数据。\nop alltoout (pom_mftorder): cancelled", host.exec("op alltoout"));
		assertEquals("op alltoout (pom_mftorder): ok {billSelectRowList=[11,13]}", host.exec("row treeentryentity 0 2", "op alltoout"));
	}

	@Test
	public void issueOrder() {
		host.exec(OPEN);
		// Issuing needs a service flow with a specific number, and the fixture has none at first.
		assertEquals("error: 工单下发服务流程不存在，请联系管理员。\nop orderissue (pom_mftorder): cancelled", host.exec("op orderissue"));
		Store.get().raw("isc_service_flow").add(JSONObject.parseObject("{\"id\": 1, \"number\": \"MMC_POM_PROC_MFTORDER2MES\"}"));
		// With no row chosen all three entries are issued; choosing row 1 narrows it to entry 12.
		assertEquals("op orderissue (pom_mftorder): ok {entryids=[11, 12, 13]}", host.exec("op orderissue"));
		assertEquals("op orderissue (pom_mftorder): ok {entryids=[12]}", host.exec("row treeentryentity 1", "op orderissue"));
	}

	@Test
	public void segmentResourceLog() {
		host.exec(OPEN);
		// The log list opens filtered to id 95, while the operation itself still reports
		// cancelled.
		assertEquals("form opened: pom_segres_log_order show=MainNewTabPage multi filters=[(id in [95])] page=page2\n"
				+ "op viewsegreslog (pom_mftorder): cancelled", host.exec("op viewsegreslog"));
	}

	@Test
	public void downstreamPickingBills() {
		host.exec(OPEN);
		// With no row chosen, the downstream pick, return and feed bills are all listed.
		assertEquals("op viewmftprooder (pom_mftorder): ok\nform opened: pom_proorder show=MainNewTabPage params={paramList="
				+ "{im_mdc_mftproorder=[81], im_mdc_mftreturnorder=[82], im_mdc_mftfeedorder=[83]}} page=page2", host.exec("op viewmftprooder"));
		assertEquals("op viewmftprooder (pom_mftorder): ok\ntip: 无生产组件清单。", host.exec("row treeentryentity 1", "op viewmftprooder"));
		// Emptying the picking table makes row 0 report that no downstream picking bill exists.
		Store.get().raw("im_mdc_mftproorder").clear();
		assertEquals("tip: 没有下游领料单。", host.exec("row treeentryentity 0", "op viewmftprooder").split("\n")[1]);
	}

	@Test
	public void splitOrders() {
		host.exec(OPEN);
		assertEquals("tip: No orders were split from the selected entries.", host.exec("op viewsplitorder").split("\n")[1]);
		assertEquals("form opened: pom_mftorder show=MainNewTabPage multi filters=[(id in [3])] page=page2",
				host.exec("row treeentryentity 1", "op viewsplitorder").split("\n")[1]);
	}

	@Test
	public void kitAnalysis() {
		host.exec(OPEN);
		assertEquals("form opened: mrp_cps_planpro show=Modal filters=[(status = C), (enable = 1)] callback=MftOrderEdit:cps_count page=page2",
				host.exec("op cps_count").split("\n")[1]);
		// Choosing plan 51 with no row selected yields a tip that none of the selected orders meet
		// the plan's source conditions.
		assertEquals("tip: 当前选中的工单数据，均不符合齐套分析方案数据源条件。", host.exec("select 51", "close").split("\n")[1]);
		String out = host.exec("row treeentryentity 0 2", "op cps_count", "select 51", "close").split("\n")[1];
		// Page numbers count up across the forms opened in this test, which is why the log lands
		// on page4.
		assertTrue(out, out.matches("form opened: mrp_cps_calc_log pk=\\d+ status=VIEW show=MainNewTabPage page=page4"));
		// The pk is pulled out of the output to load the saved calculation log from the store.
		DynamicObject log = Store.get().load("mrp_cps_calc_log", Long.valueOf(out.replaceAll(".*pk=(\\d+).*", "$1")));
		// The log records plan 51, the order entity and two entry rows, one for each selected
		// line.
		assertEquals("51 pom_mftorder 2", log.getString("cpsplan") + " " + log.getString("billentity") + " "
				+ log.getDynamicObjectCollection("entryentity").size());
		// Plan 52 is rejected because its supply parameter sources do not include manufacturing
		// orders.
		assertEquals("error: 指定的齐套分析方案（CPS-2）中，供应参数数据源配置未包含生产工单。", host.exec("op cps_count", "select 52", "close").split("\n")[1]);
	}
}
