/*
 * Tests the pom_mftstock bill edit plugin on the data.json resource. Most cases cover the header
 * technique field, manftechentryfield, and its header copies such as processseqfield and
 * oprnofield. These follow the current stockentry row, are enabled or disabled per row, and write
 * a picked technique back into that row. Other cases keep project and WBS consistent per row and
 * filter the WBS and technique pickers. Bill 1 serves most tests; bill 2 keeps the technique field
 * disabled and lacks order information on its first row.
 */
package kd.mmc.pom.formplugin.stock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class MftStockEditTest {
	private final Host host = new Host(getClass().getResource("/mftstockedit/data.json").getPath());

	private String open(int pk) {
		return host.exec("open pom_mftstock kd.mmc.pom.formplugin.stock.MftStockEdit " + pk);
	}

	/**
	 * Reads a row value straight from the first page's model and reduces a base-data object to its
	 * primary key, so assertions compare plain text; a null value becomes the string null.
	 */
	private String show(String field, int row) {
		Object v = host.pages.get(0).getModel().getValue(field, row);
		return String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
	}

	@Test
	public void rowShowsTechnique() {
		open(1);
		// Row 0 has technique 31, so both fields are enabled and the header copies take sequence
		// 1, operation 0010 and Cut.
		assertEquals("enable true: manftechentryfield,auxpropertyfield", host.exec("row stockentry 0"));
		assertEquals("manftechentryfield = 31\nprocessseqfield = 1\noprnofield = 0010\noperationdescfield = Cut",
				host.exec("show manftechentryfield processseqfield oprnofield operationdescfield"));
		// Row 2 disables both fields, yet its technique still fills the header with 0020, Weld and
		// supplier 55.
		assertEquals("enable false: manftechentryfield,auxpropertyfield", host.exec("row stockentry 2"));
		// the header copies follow the clicked row's technique; the row itself is not written
		assertEquals("oprnofield = 0020\noperationdescfield = Weld\noutsupplyfield = 55", host.exec("show oprnofield operationdescfield outsupplyfield"));
		assertEquals("", show("operationdesc", 2));
		// a row without technique clears the header field and copies and keeps its own operation fields
		assertEquals("enable true: manftechentryfield\nenable false: auxpropertyfield", host.exec("row stockentry 1"));
		assertEquals("manftechentryfield = null\nprocessseqfield = \noperationdescfield = \noutsupplyfield = null",
				host.exec("show manftechentryfield processseqfield operationdescfield outsupplyfield"));
		assertEquals("Glue", show("operationdesc", 1));
		// Adding a row is expected to enable the technique field, and deleting one to disable it.
		assertEquals("op newentry (pom_mftstock): ok\nenable true: manftechentryfield", host.exec("op newentry"));
		assertEquals("op deleteentry (pom_mftstock): ok\nenable false: manftechentryfield", host.exec("op deleteentry"));
	}

	@Test
	public void lockedAfterBindingAndWhenNotDraft() {
		// Opening bill 2 already disables the technique field; its row 0 keeps it disabled but
		// enables the auxiliary property.
		assertEquals("enable false: manftechentryfield", open(2));
		assertEquals("enable false: manftechentryfield\nenable true: auxpropertyfield", host.exec("row stockentry 0"));
	}

	@Test
	public void techniqueWrittenBack() {
		open(1);
		// Picking technique 32 on row 1 writes sequence 1, operation 0020, procedure 42, Weld,
		// work centre 52, type B and supplier 55 into that row and the header copies, leaving row
		// 0's Cut untouched.
		host.exec("row stockentry 1");
		host.exec("set manftechentryfield 32");
		assertEquals("1 0020 42 Weld 52 B 55", show("processseq", 1) + " " + show("oprno", 1) + " " + show("workprocedureid", 1) + " "
				+ show("operationdesc", 1) + " " + show("oprworkcenter", 1) + " " + show("machiningtype", 1) + " " + show("outsupplier", 1));
		assertEquals("processseqfield = 1\noprnofield = 0020\noperationdescfield = Weld\noprworkcenterfield = 52\noutsupplyfield = 55",
				host.exec("show processseqfield oprnofield operationdescfield oprworkcenterfield outsupplyfield"));
		assertEquals("Cut", show("operationdesc", 0));
	}

	@Test
	public void techniqueFromSequenceAndNumber() {
		open(1);
		host.exec("row stockentry 0");
		// Sequence 1 with number 0020 identifies technique 32 and copies Weld into row 0; sequence
		// 2 with 0020 matches none, so the field and the row's description are cleared.
		host.exec("set processseqfield \"1\"");
		host.exec("set oprnofield \"0020\"");
		assertEquals("manftechentryfield = 32", host.exec("show manftechentryfield"));
		assertEquals("Weld", show("operationdesc", 0));
		host.exec("set processseqfield \"2\"");
		assertEquals("manftechentryfield = null", host.exec("show manftechentryfield"));
		assertEquals("", show("operationdesc", 0));
	}

	@Test
	public void rowOperationNumberToHeader() {
		open(1);
		// Setting the row's own operation number is expected to show up in the header copy.
		host.exec("set oprno \"0030\" 1");
		assertEquals("oprnofield = 0030", host.exec("show oprnofield"));
	}

	@Test
	public void projectAndWbsKeptConsistent() {
		open(1);
		// Picking WBS 82 fills its project 71; setting project 71 again keeps the WBS, while
		// switching to project 70 is expected to clear it.
		host.exec("set entrywbs 82 0");
		assertEquals("71", show("entrybdproject", 0));
		host.exec("set entrybdproject 71 0");
		assertEquals("82", show("entrywbs", 0));
		host.exec("set entrybdproject 70 0");
		assertEquals("null", show("entrywbs", 0));
	}

	@Test
	public void wbsPickerFilteredByProject() {
		open(1);
		// Row 0's project limits the WBS picker to ids 80 and 81, and row 1 without a project is
		// unfiltered; project 72 makes the WBS service report no audited project P3, so the filter
		// gets an empty id list.
		assertEquals("f7 entrywbs: bd_wbs filters=[(id in [80, 81])]", host.exec("f7 entrywbs 0"));
		assertEquals("f7 entrywbs: bd_wbs filters=[]", host.exec("f7 entrywbs 1"));
		host.exec("set entrybdproject 72 0");
		assertEquals("error: No audited project numbered P3.\nf7 entrywbs: bd_wbs filters=[(id in [])]", host.exec("f7 entrywbs 0"));
	}

	@Test
	public void techniquePickerFilteredByOrderEntry() {
		open(1);
		// With no row selected, the technique picker is unfiltered; after row 0 it is limited to
		// valid operations of order entry 9001, and bill 2's row without order information stops
		// the picker with a tip.
		assertEquals("f7 manftechentryfield: pom_manftech_f7 filters=[]", host.exec("f7 manftechentryfield"));
		host.exec("row stockentry 0");
		assertEquals("f7 manftechentryfield: pom_manftech_f7 filters=[(entrymftentryseq = 9001 and (oprinvalid = false))]",
				host.exec("f7 manftechentryfield"));
		open(2);
		host.exec("row stockentry 0");
		assertEquals("tip: 第1行分录，请先录入工单信息。\nf7 manftechentryfield: cancelled", host.exec("f7 manftechentryfield"));
	}
}
