/*
 * Checks how the restructure bill plugin reacts to field changes, pickers and new rows. Tests open
 * fixture bills, or a new bill when the pk is empty, through open, then issue set, f7, op and
 * confirm commands and compare show output. Derived values such as materials, units, suppliers,
 * BOMs and quantity denominators are set by the plugin when related fields change, and several
 * changes clear dependent fields. A tip is printed when an operation number is out of order.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Host;

public class MftOrderRestructureEditTest {
	/**
	 * Leading space lets the class name be appended straight after the form id.
	 */
	private static final String PLUGIN = " kd.mmc.pom.formplugin.mftorder.MftOrderRestructureEdit";
	private static final String OPRNO_TIP = "tip: 请根据当前已有工序号填写正确顺序排列的工序号。";
	/**
	 * JUnit 4 creates a new instance for every test method, so each test gets its own Host.
	 */
	private final Host host = new Host(getClass().getResource("/mftorderrestructureedit/data.json").getPath());

	/** Opens bill pk ("" for a new bill) and runs the commands; returns the joined output. */
	private String open(Object pk, String... commands) {
		// An empty pk leaves the key blank, so a new bill opens.
		StringBuilder out = new StringBuilder(host.exec("open pom_restructurbill" + PLUGIN + " " + pk));
		for (String c : commands) {
			out.append('\n').append(host.exec(c));
		}
		return out.toString();
	}

	private String show(String fields) {
		return host.exec("show " + fields);
	}

	@Test
	public void j1DefaultBillType() {
		// The separate new-bill form disables pblocation and defaults billtype to 2 with
		// startnewbill true.
		assertEquals("enable false: pblocation", host.exec("open pom_restructurbill_new" + PLUGIN));
		assertEquals("billtype = 2\nstartnewbill = true", show("billtype startnewbill"));
		// Opening the normal form with no pk hides the route import button and leaves billtype
		// empty.
		assertTrue(open("").startsWith("visible false: routecompareimport"));
		assertEquals("billtype = null", show("billtype"));
	}

	@Test
	public void j2TabsOnBind() {
		// Bill 1 shows the target operation tab and enables pblocation; bill 2 hides that tab,
		// selects the source tab and disables pblocation.
		assertEquals("visible true: taroprpage\ntab tabap1: taroprpage\nenable true: pblocation", open(1));
		assertEquals("visible false: taroprpage\ntab tabap1: srcoprpage\nenable false: pblocation", open(2));
	}

	@Test
	public void j3CostCarryoverDefaults() {
		open(1);
		assertEquals("pacostorg = 100\npacostwarehouse = 70\npacostlocation = 75\npacostmaterial = 502",
				show("pacostorg pacostwarehouse pacostlocation pacostmaterial"));
		open(2);
		// Bill 2 derives cost organisation 101 instead of 100.
		assertEquals("pacostorg = 101", show("pacostorg"));
	}

	/** The inserted "D" row gets material, unit and supply org even when another row has the focus. */
	@Test
	public void j4BeforeProductFillsRequirementRow() {
		// Product 601 gives material 501 and unit 1 and clears the order entry link, and the
		// inserted D row pushes the existing rows down.
		open(1, "set mrqsourcetype \"B\" 1", "set pbmftmaterial 601");
		assertEquals("pbmaterial = 501\npbunit = 1\npborderentryid = null", show("pbmaterial pbunit pborderentryid"));
		assertEquals("mrqsourcetype[0] = D\nmrqsourcetype[1] = B\nmrqsourcetype[2] = B", show("mrqsourcetype"));
		assertEquals("mrqbaseunitid[0] = 1\nmrqbaseunitid[1] = null\nmrqbaseunitid[2] = null\nmrqsupplyorgid[0] = 101\n"
				+ "mrqsupplyorgid[1] = null\nmrqsupplyorgid[2] = null", show("mrqbaseunitid mrqsupplyorgid"));
		assertTrue(show("mrqsupplierid").startsWith("mrqsupplierid[0] = 200\n"));
		// Switching to product 600 rewrites row 0's material to 500 without adding a row, and the
		// denominator becomes 20.
		host.exec("set pbmftmaterial 600");
		assertEquals("mrqmaterial[0] = 500\nmrqmaterial[1] = null\nmrqmaterial[2] = null\nretqtydenominator[0] = 20",
				show("mrqmaterial retqtydenominator"));
	}

	@Test
	public void j5AfterProduct() {
		open(1, "set pamftmaterial 602");
		// Product 602 has no BOM; 601 then fills unit, BOM 50 and aux property 160.
		assertEquals("pamaterial = 502\npabom = null", show("pamaterial pabom"));
		host.exec("set pamftmaterial 601");
		assertEquals("pamaterial = 501\npaunit = 1\npabom = 50\npaauxproperty = 160", show("pamaterial paunit pabom paauxproperty"));
	}

	@Test
	public void j6EntryMaterialAndReceivedQty() {
		open(1, "set retmftmaterial 602 0");
		// Material 602 on return row 0 gives a received base quantity of 4.
		assertEquals("retmaterial[0] = 502\nretmaterialunitid[0] = 1\nretreceivedbaseqty[0] = 4",
				show("retmaterial retmaterialunitid retreceivedbaseqty"));
		for (String c : new String[] { "set retoprno \"20\" 0", "set scrapmftmaterial 602 0", "set diffmftmaterial 602 0",
				"set extmftmaterial 602 0", "set mrqmftmaterial 602 0" }) {
			host.exec(c);
		}
		// With operation 20 the received quantity falls to 3, while row 1 of the diff grid stays
		// empty and zero.
		assertEquals("retreceivedbaseqty[0] = 3\nscrapreceivedbaseqty[0] = 3\ndiffmaterielinv[0] = 700\ndiffmaterielinv[1] = null\n"
				+ "diffreceivedbaseqty[0] = 4\ndiffreceivedbaseqty[1] = 0\nextmaterielinv[0] = 700\nmrqbaseunitid[0] = 1\nmrqbaseunitid[1] = null",
				show("retreceivedbaseqty scrapreceivedbaseqty diffmaterielinv diffreceivedbaseqty extmaterielinv mrqbaseunitid"));
	}

	@Test
	public void j7OperationNumberChecks() {
		open(1);
		// Both 5 and a non-number are rejected, and the earlier values 10 and 20 stay.
		assertEquals(OPRNO_TIP, host.exec("set diffoprno \"5\" 1"));
		assertEquals(OPRNO_TIP, host.exec("set diffoprno \"abc\" 1"));
		assertEquals("diffoprno[0] = 10\ndiffoprno[1] = 20", show("diffoprno"));
		// 30 is accepted silently, and setting the parent to x prints nothing while the stored
		// parent stays 1.
		assertEquals("", host.exec("set diffoprno \"30\" 1") + host.exec("set diffoprparent \"x\" 1"));
		// Operation 0 on the extra-feed grid is rejected too.
		assertEquals(OPRNO_TIP, host.exec("set extoprno \"0\" 0"));
		assertEquals("diffoprno[0] = 10\ndiffoprno[1] = 30\ndiffoprparent[0] = 1\ndiffoprparent[1] = 1\nextoprno[0] = 10",
				show("diffoprno diffoprparent extoprno"));
	}

	@Test
	public void j8DefaultSupplier() {
		open(1, "set retsupplyorgid null 0");
		// Clearing the supply organisation clears the supplier.
		assertEquals("retsupplierid[0] = null", show("retsupplierid"));
		// Supply org 101 gives supplier 200 for return, scrap and requirement rows; only the
		// changed rows get a supplier.
		open(1, "set retsupplyorgid null 0", "set retsupplyorgid 101 0", "set scrapsupplyorgid 200 0", "set mrqsupplymode \"bos_org\" 0", "set mrqsupplyorgid 101 0");
		assertEquals("retsupplierid[0] = 200\nscrapsupplierid[0] = 200\nmrqsupplierid[0] = 200\nmrqsupplierid[1] = null",
				show("retsupplierid scrapsupplierid mrqsupplierid"));
	}

	@Test
	public void j9SwitchRestructureType() {
		assertTrue(open(1, "set restructurtype \"B\"").endsWith("confirm restructurtypeconfirm (YesNo): 切换改制类型将会清空页面信息，是否继续?"));
		// Answering No restores the previous tab, and the type stays A.
		assertEquals("tab tabap1: taroprpage", host.exec("confirm No"));
		assertEquals("restructurtype = A", show("restructurtype"));
		host.exec("set restructurtype \"B\"");
		assertEquals("tab tabap1: srcoprpage", host.exec("confirm Yes"));
		// Yes switches to B, clears both products and resets business type, start time and cost
		// ratio.
		assertEquals("restructurtype = B\npbmftmaterial = null\npamftmaterial = null\npabiztype = 35\npaplanbegintime = 2026-06-02 00:00:00\n"
				+ "pacostratio = 100", show("restructurtype pbmftmaterial pamftmaterial pabiztype paplanbegintime pacostratio"));
		// The four entry grids print nothing, so only the extra-feed row with operation 10
		// remains.
		assertEquals("extoprno[0] = 10", show("retstockentry scrapstockentry mrqstockentry toentryentity extoprno"));
	}

	@Test
	public void j10BomConsistency() {
		open(1, "set pabom 51");
		// BOM 51 is replaced with 53, and aux property 161 is filled.
		assertEquals("pabom = 53\npaauxproperty = 161", show("pabom paauxproperty"));
		host.exec("set paconfiguredcode 170");
		// A configured code clears both BOM and aux property.
		assertEquals("pabom = null\npaauxproperty = null", show("pabom paauxproperty"));
		host.exec("set pabom 50");
		// Transaction type 31 hides the target operation tab and moves to the restock tab.
		assertEquals("visible false: taroprpage\ntab tabap1: restockpage", host.exec("set patransactiontype 31"));
		host.exec("set pabiztype null");
		host.exec("set pbrestructurqty 3");
		// Clearing the business type and then setting quantity 3 leaves BOM and transaction type
		// empty and the denominator at 30.
		assertEquals("pabom = null\npatransactiontype = null\nretqtydenominator[0] = 30", show("pabom patransactiontype retqtydenominator"));
	}

	@Test
	public void j11ManuVersionChecks() {
		assertTrue(open(1, "set pamanuversion 81").endsWith("tip: 生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。"));
		// An invalid version is refused with a tip and the field stays empty.
		assertEquals("tip: 生产版本中的工艺路线不符合物料过滤条件，请重新选择。", host.exec("set pamanuversion 82"));
		assertEquals("pamanuversion = null", show("pamanuversion"));
		host.exec("set pamanuversion 80");
		// Version 80 fills BOM 50 and route 85 and clears the restructure operation.
		assertEquals("pamanuversion = 80\npabom = 50\nparestructuroprno = null\npaprocessroute = 85", show("pamanuversion pabom parestructuroprno paprocessroute"));
	}

	@Test
	public void j13SplitOperationPicker() {
		assertEquals("f7 parestructuroprno: sfc_manftechopr filters=[(oprinvalid = false and (oprstatus != F) and (oprstatus != G) and (id in [961]))]",
				open(1, "f7 parestructuroprno").split("\n")[3]);
		// A new bill has no operations, so the filter can match nothing.
		assertTrue(open("", "f7 parestructuroprno").endsWith("filters=[(1 != 1)]"));
	}

	@Test
	public void j14PickerTipsOnEmptyBill() {
		String out = open("", "f7 pbconfiguredcode", "f7 paprocessroute", "f7 patransactiontype", "f7 pacostwarehouse", "f7 pbwarehouse",
				"f7 pblocation", "f7 diffretlocation");
		// Each of the six tip fragments must appear in the combined output.
		for (String tip : new String[] { "产品编码", "生产组织", "业务类型", "成本结转组织", "供货组织", "仓库”，再录入“仓位" }) {
			assertTrue(tip, out.contains("tip: 请先录入“" + tip));
		}
		// With limit -1, split keeps the trailing piece, so the count equals the seven cancelled
		// pickers.
		assertEquals(7, out.split(": cancelled", -1).length - 1);
	}

	@Test
	public void j14PickerFiltersAndClears() {
		String out = open(1, "f7 pabom", "f7 paprocessroute", "f7 paproducedept", "f7 retmftmaterial 0", "f7 diffmftmaterial 0",
				"f7 extmftmaterial 0", "f7 retsupplierid 0", "f7 inwardept", "set pabdproject 155", "f7 pawbs", "f7 pacostmaterial", "set diffsupplyorgid 101 0", "f7 diffwarehouse 0");
		assertTrue(out.contains("f7 pabom: pdm_mftbom filters=[(materialid = 501 and (type in [40])), (id in [50, 53])]"));
		assertTrue(out.contains("filters=[(createorg = 100 and (status = C) and (processtype = A and (material.id = 501) or (processtype = C)))]"));
		assertTrue(out.contains("bos_adminorg filters=[(id in [130])]") && out.contains("bd_materialmftinfo filters=[(id not in [600, 601])]"));
		assertTrue(out.contains("f7 retsupplierid: bos_org filters=[(id in [200])]") && out.contains("f7 inwardept: bos_org filters=[(id in [101])]"));
		assertTrue(out.contains("bd_wbs filters=[(id in [150])]") && out.contains("bd_material filters=[(id in [502])]"));
		assertTrue(out.contains("f7 diffwarehouse: bd_warehouse filters=[(id in [70])]"));
		assertTrue(out.contains("f7 diffmftmaterial: bd_materialmftinfo filters=[(id not in [600, 601])]")
				&& out.contains("f7 extmftmaterial: bd_materialmftinfo filters=[(id not in [600, 601])]"));
		// A new supply organisation disables pblocation and clears both warehouse and location.
		assertEquals("enable false: pblocation", host.exec("set pbsupplyorg 101"));
		assertEquals("pbwarehouse = null\npblocation = null", show("pbwarehouse pblocation"));
		host.exec("set pawbs 150");
		// Choosing WBS 150 fills project 155, and changing the project to 156 clears the WBS.
		assertEquals("pabdproject = 155", show("pabdproject"));
		host.exec("set pabdproject 156");
		assertEquals("pawbs = null", show("pawbs"));
	}

	@Test
	public void j15TargetOperationGrid() {
		open(1, "set tooproperation 146 0", "set tooprworkcenter 140 0", "set tostoragepoint true 0");
		String row = show("tooprdescription tooprworkshop tooprctrlstrategy tomachiningtype toinspectiontype");
		for (String v : new String[] { "tooprdescription[0] = Turning", "tooprworkshop[0] = 130", "tooprctrlstrategy[0] = 145",
				"tomachiningtype[0] = A", "toinspectiontype[0] = B" }) {
			assertTrue(v, row.contains(v + "\n"));
		}
		// Rows 1 and 2 keep their own storage point values.
		assertEquals("tostoragepoint[0] = true\ntostoragepoint[1] = false\ntostoragepoint[2] = true", show("tostoragepoint"));
		host.exec("set tooprorg 101 0");
		// Changing the operation organisation clears workshop and work center on row 0.
		assertTrue(show("tooprworkshop tooprworkcenter").matches("(?s)tooprworkshop\\[0\\] = null.*tooprworkcenter\\[0\\] = null.*"));
		// The operation reports cancelled, yet row 3 is added with operation 30 and unit 1.
		assertEquals("op newtoentry (pom_restructurbill): cancelled", host.exec("op newtoentry"));
		assertTrue(show("tooprno tooprunit").matches("(?s).*tooprno\\[3\\] = 30\n.*tooprunit\\[3\\] = 1"));
	}

	@Test
	public void j16NewRowDefaults() {
		open(1, "row retstockentry 0", "op newentry", "row diffreturnstockentry 0", "op newentry", "row extrafeedstockentry 0", "op newentry");
		// The new rows take denominators 20 and 2, while the existing rows stay at 0.
		assertEquals("retqtydenominator[0] = 0\nretqtydenominator[1] = 20\ndiffqtydenominator[0] = 0\ndiffqtydenominator[1] = 0\n"
				+ "diffqtydenominator[2] = 2\nextqtydenominator[0] = 0\nextqtydenominator[1] = 2", show("retqtydenominator diffqtydenominator extqtydenominator"));
		// The new return row gets supplier 200.
		assertEquals("retsupplierid[0] = null\nretsupplierid[1] = 200", show("retsupplierid"));
	}
}
