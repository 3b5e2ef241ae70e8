/*
 * Checks PartReplaceRecordBillPlugin on pom_partreplacerecord through a Host driven by text
 * commands. One test covers the serial grid filled when a bill is bound. The other covers the
 * fault-part picker: the rows it appends, and the checks that stop it when the order number is
 * missing or unusable, no picking bill exists, serials are not configured, or access is refused.
 */
package kd.mmc.pom.formplugin.changebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Host;

public class PartReplaceRecordBillPluginTest {
	private static final String OPEN = "open pom_partreplacerecord kd.mmc.pom.formplugin.changebill.PartReplaceRecordBillPlugin";
	/**
	 * The data file is found on the classpath rather than by a working-directory path.
	 */
	private final Host host = new Host(getClass().getResource("/partreplacerecordbillplugin/data.json").getPath());

	@Test
	public void bindingFillsGridWithFreeSerials() {
		// Bill 41 lists one materialseq row per serial not yet used in its entries, and its entry
		// row carries the part description, replacement material and serial.
		host.exec(OPEN + " 41");
		String rows = host.exec("show materialseq");
		assertEquals("materialseq[0] = 11-M01-SN2\nmaterialseq[1] = 12-M02-SN3", rows);
		assertTrue(host.exec("show entryentity").contains("partdescription=Valve, replemateral=601, reqmaterialnum=M02, useseq=SN3"));
	}

	@Test
	public void pickFaultParts() {
		host.exec(OPEN + " 42");
		host.exec("op newentry");
		// The picker receives the serials already on the bill as entryHas, so SN1 is missing from
		// its offer while SN2 and SN3 remain.
		String opened = host.exec("cell entryentity reqmaterialnum 1");
		assertTrue(opened, opened.startsWith("form opened: pom_mftproorder_from status=VIEW show=Modal params={org=100"));
		assertTrue(opened.contains("entryHas=[11-M01-SN1, ]") && opened.contains("callback=PartReplaceRecordBillPlugin:productReqMaterialBill"));
		assertTrue(opened.contains("serial=SN2") && opened.contains("serial=SN3") && !opened.contains("serial=SN1"));
		// The two returned rows are appended after the existing SN1 row; only the row that carried
		// a material gets replemateral 600.
		host.exec("close [{\"materailName\":\"Pump\",\"material\":{\"_entity\":\"bd_materialinventoryinfo\",\"id\":600},\"materialNum\":\"M01\","
				+ "\"processseq\":\"SN2\",\"materialseq\":\"11-M01-SN2\"},{\"materailName\":\"Valve\",\"materialNum\":\"M02\",\"processseq\":\"SN3\"}]");
		assertEquals("useseq[0] = SN1\nuseseq[1] = SN2\nuseseq[2] = SN3", host.exec("show useseq"));
		assertEquals("replemateral[0] = null\nreplemateral[1] = 600\nreplemateral[2] = null", host.exec("show replemateral"));

		host.exec(OPEN);
		host.exec("set org 101");
		host.exec("op newentry");
		// The checks are tried in order on a new bill of org 101: no order number, order WO-3 with
		// no picking bill, WO-2 without serial configuration, and WO-1 with a refusal that opens
		// no form.
		assertTrue(host.exec("cell entryentity reqmaterialnum 0").contains("tip: 单据的【检修工单号】为空"));
		host.exec("set orderno WO-3");
		assertTrue(host.exec("cell entryentity reqmaterialnum 0").contains("没有找到符合条件的生产领料单"));
		host.exec("set orderno WO-2");
		assertTrue(host.exec("cell entryentity reqmaterialnum 0").contains("没有配置序列号"));
		host.exec("set orderno WO-1");
		String denied = host.exec("cell entryentity reqmaterialnum 0");
		assertTrue(denied.startsWith("message: 请联系管理员") && !denied.contains("form opened"));
	}
}
