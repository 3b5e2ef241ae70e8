/*
 * Exercises the manufacturing order list plugin over the same fixture as the edit tests. Every
 * test starts on the list form opened in setUp. Rows are chosen with select tokens of the form
 * bill:entry, for example 1:11 for bill 1 entry 11, and a following op or item command acts on
 * that selection across several bills.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Store;

public class MftOrderListTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host("src/test/resources/mftorderedit/data.json");
		// Opening the list before each test lets select commands apply at once.
		host.exec("list pom_mftorder kd.mmc.pom.formplugin.mftorder.MftOrderList");
	}


	@Test
	public void push() {
		assertEquals("message: 请选择要执行的数据。", host.exec("item pushpick"));
		// Entries 11 and 12 of bill 1 fail, and the reason names the second line.
		assertTrue(host.exec("select 1:11 1:12", "item pushpick").startsWith("message: 生产工单领料失败。 | 生产工单“MO-1 ”第2行分录，产品类型不为主产品。"));
		assertEquals("message: 生产工单（编号：MO-1）关联的组件清单不存在需要下推的数据。", host.exec("select 1:13", "item pushreturn"));
		assertTrue(host.exec("select 1:11 1:13", "item pushapply").startsWith("form opened: mft_botp_convertop show=Modal params={opparam="
				+ "{\"selectedRows\":[{\"billNo\":\"MS-1\",\"entryPrimaryKeyValue\":711,"));
		// A bare bill id carries no entry key, so the push throws a business exception.
		assertEquals("exception: kd.bos.exception.KDBizException: 无法获取单据分录的主键，请检查列表数据显示的准确性。", host.exec("select 1", "item pushpick"));
	}

	@Test
	public void changeBlockedForEntrustedOrders() {
		assertEquals("op change (pom_mftorder): ok", host.exec("select 1:11", "op change"));
		// Entry 11 alone may be changed, but adding bill 3's entry 31 cancels the change with a
		// tip.
		assertEquals("tip: 受托工单不支持变更。\nop change (pom_mftorder): cancelled", host.exec("select 1:11 3:31", "op change"));
	}

	@Test
	public void allToOutAndChildOrders() {
		assertEquals("op alltoout (pom_mftorder): ok {billSelectRowList=[11,31]}", host.exec("select 1:11 3:31", "op alltoout"));
		// No select precedes this command, so the selection from the previous command is reused.
		assertEquals("op genchildorder (pom_mftorder): ok {billSelectRowList=[11,31], passId=[21,23]}\n"
				+ "form opened: pom_childexpend show=Modal params={entryid=[21, 23]} callback=MftOrderList:genchildorder page=page2",
				host.exec("op genchildorder passId=[21,23]"));
	}

	@Test
	public void issueOrdersUpTo1000Entries() {
		assertEquals("tip: 工单下发服务流程不存在，请联系管理员。\nop orderissue (pom_mftorder): cancelled", host.exec("select 1:11 3:31", "op orderissue"));
		Store.get().raw("isc_service_flow").add(JSONObject.parseObject("{\"id\": 1, \"number\": \"MMC_POM_PROC_MFTORDER2MES\"}"));
		// Issuing from the list adds a batchop_batchsize option next to the entry ids.
		assertEquals("op orderissue (pom_mftorder): ok {batchop_batchsize=0, entryids=[11, 31]}", host.exec("op orderissue"));
		StringBuilder select = new StringBuilder("select");
		// Builds 1001 keys, 1:1000 through 1:2000, one more than the limit allows.
		for (int i = 0; i < 1001; i++) {
			select.append(" 1:").append(i + 1000);
		}
		assertEquals("tip: 最多操作1000条分录进行工单下发，请重新选择数据。\nop orderissue (pom_mftorder): cancelled", host.exec(select.toString(), "op orderissue"));
	}

	@Test
	public void segmentResourceLog() {
		assertEquals("form opened: pom_segres_log_order show=MainNewTabPage multi filters=[(id in [95])] page=page2\n"
				+ "op viewsegreslog (pom_mftorder): cancelled", host.exec("select 1:11 3:31", "op viewsegreslog"));
	}

	@Test
	public void downstreamPickingBills() {
		// Entries 11 and 13 yield pick and return bills but no feed bill.
		assertEquals("form opened: pom_proorder show=MainNewTabPage params={paramList={im_mdc_mftproorder=[81], im_mdc_mftreturnorder=[82]}} page=page2",
				host.exec("select 1:11 1:13", "op viewmftprooder").split("\n")[1]);
		assertEquals("tip: 没有下游领料单。", host.exec("select 1:13", "op viewmftprooder").split("\n")[1]);
		assertEquals("tip: 没有生产组件清单。", host.exec("select 1:12", "op viewmftprooder").split("\n")[1]);
	}

	@Test
	public void splitOrders() {
		assertEquals("form opened: pom_mftorder show=MainNewTabPage multi filters=[(id in [3])] page=page2",
				host.exec("select 1:12 3:31", "op viewsplitorder").split("\n")[1]);
	}

	@Test
	public void kitAnalysis() {
		// Four entries across bills 1 and 3 are counted as two bills.
		host.exec("select 1:11 1:13 3:31 1:12", "op cps_count");
		// One of the two bills fails the plan, so a Yes/No confirmation asks whether to go on.
		assertEquals("confirm startCPSConfirm (YesNo): 选中2条单据，不符合齐套分析方案条件的有1条（单据编号：[MO-1]），是否继续计算？",
				host.exec("select 51", "close").split("\n")[1]);
		String out = host.exec("confirm Yes");
		assertTrue(out, out.matches("form opened: mrp_cps_calc_log pk=\\d+ status=VIEW show=MainNewTabPage page=page3"));
		// Querying every calculation log entry shows that only entry 31 was recorded, so the
		// failing bill's entries were left out.
		assertEquals("[31]", Store.get().query("mrp_cps_calc_log", "entryentity.billentryid", null, null, -1).stream()
				.map(r -> r.getString("entryentity.billentryid")).collect(java.util.stream.Collectors.toList()).toString());
		// With a fresh list and only entry 31 selected, the log opens without any confirmation.
		host.exec("list pom_mftorder kd.mmc.pom.formplugin.mftorder.MftOrderList", "select 3:31", "op cps_count");
		assertTrue(host.exec("select 51", "close").contains("\nform opened: mrp_cps_calc_log pk="));
	}
}
