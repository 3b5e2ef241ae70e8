/*
 * Tests the stock bill plugin's technique picker and its write-back into the stock entry grid and
 * header fields. The picker filter depends on the focused stock row, and a chosen technique, or a
 * matching sequence and number, fills operation data into that row only.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;

public class XManufacturestockEditTest {
	private final Host host = new Host(getClass().getResource("/xmanufacturestockedit/data.json").getPath());

	private void open(String pk) {
		host.exec("open pom_xmftstock kd.mmc.pom.formplugin.mftorder.XManufacturestockEdit " + pk);
	}

	@Test
	public void techniquePickerFilteredPerRow() {
		open("1");
		// With no row focused the picker has no filter.
		assertEquals("f7 manftechentryfield: pom_manftech_f7 filters=[]", host.exec("f7 manftechentryfield"));
		host.exec("row stockentry 0");
		// Row 0 limits techniques to order entry sequence 9001 and valid operations.
		assertEquals("f7 manftechentryfield: pom_manftech_f7 filters=[(entrymftentryseq = 9001 and (oprinvalid = false))]",
				host.exec("f7 manftechentryfield"));
		host.exec("row stockentry 1");
		// Row 1 has no order, so the picker is refused with a tip.
		assertEquals("tip: 第2行分录，请先录入工单信息。\nf7 manftechentryfield: cancelled", host.exec("f7 manftechentryfield"));
	}

	@Test
	public void defaultTransactionType() {
		open("");
		// A new bill defaults to organisation 100 and transaction type 75.
		assertEquals("org = 100\ntransactiontypeid = 75", host.exec("show org transactiontypeid"));
	}

	@Test
	public void auxiliaryPropertySwitch() {
		open("1");
		// Focusing row 0 enables the aux property field, and row 1 disables it.
		assertEquals("enable true: auxpropertyfield", host.exec("row stockentry 0"));
		assertEquals("enable false: auxpropertyfield", host.exec("row stockentry 1"));
	}

	@Test
	public void techniqueWrittenBack() {
		open("1");
		host.exec("row stockentry 0");
		host.exec("set manftechentryfield 32");
		// Technique 32 writes operation 0020, Weld and supplier 55 into row 0 and the header, and
		// row 1 is left blank.
		assertEquals("oprno[0] = 0020\noprno[1] = \noperationdesc[0] = Weld\noperationdesc[1] = \noutsupplier[0] = 55\noutsupplier[1] = null\n"
				+ "processseqfield = 1\noprnofield = 0020\noperationdescfield = Weld",
				host.exec("show oprno operationdesc outsupplier processseqfield oprnofield operationdescfield"));
	}

	@Test
	public void techniqueFromSequenceAndNumber() {
		open("1");
		host.exec("set processseqfield \"1\"");
		host.exec("set oprnofield \"0020\"");
		// Without a focused row, sequence and number resolve no technique.
		assertEquals("manftechentryfield = null", host.exec("show manftechentryfield"));
		host.exec("row stockentry 0");
		host.exec("set oprnofield \"0010\"");
		// On row 0, changing the number away and back to 0020 resolves technique 32.
		host.exec("set oprnofield \"0020\"");
		assertEquals("manftechentryfield = 32\noperationdesc[0] = Weld\noperationdesc[1] = ", host.exec("show manftechentryfield operationdesc"));
	}
}
