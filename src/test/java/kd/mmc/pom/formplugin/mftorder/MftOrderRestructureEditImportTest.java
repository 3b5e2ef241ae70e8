/*
 * Covers the import actions of the restructure bill plugin, which fill its grids from routes,
 * stock bills and BOMs. Each test opens a fixture bill through run, then answers pickers with
 * select or close and reads grid values back. bomRows builds close payloads that stand for BOM
 * entry rows returned by a picker, and assertShows checks single whole lines within a show
 * listing.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;

public class MftOrderRestructureEditImportTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host("src/test/resources/mftorderrestructureimport/data.json");
	}

	/** Opens bill pk, runs the commands and returns their joined output. */
	private String run(int pk, String... commands) {
		// Each command runs separately, and the outputs are joined with newlines after the open
		// output.
		StringBuilder out = new StringBuilder(host.exec("open pom_restructurbill kd.mmc.pom.formplugin.mftorder.MftOrderRestructureEdit " + pk));
		for (String c : commands) {
			out.append('\n').append(host.exec(c));
		}
		return out.toString();
	}

	private static String bomRows(long... ids) {
		StringBuilder s = new StringBuilder("close {");
		for (long id : ids) {
			// The prefix "close {" is 7 characters, so only entries after the first get a comma;
			// bomRows(612, 611) yields two keyed objects, k612 then k611.
			s.append(s.length() > 7 ? "," : "").append("\"k").append(id).append("\":{\"_entity\":\"pdm_mftbom.entryentity\",\"id\":").append(id).append('}');
		}
		return s.append('}').toString();
	}

	private void assertShows(String fields, String... lines) {
		String out = host.exec("show " + fields);
		for (String line : lines) {
			// Padding both sides with newlines forces whole-line matches, so retmftmaterial[1] =
			// 15 would not match a 1501 line.
			assertTrue(line + " in\n" + out, ("\n" + out + "\n").contains("\n" + line + "\n"));
		}
	}

	@Test
	public void routeImport() {
		// The first import on bill 1 fills three target operations, 10, 20 and 30, and the third
		// has change type B.
		run(1, "op routecompareimport");
		assertEquals("tooprno[0] = 10\ntooprno[1] = 20\ntooprno[2] = 30\ntochangetype[0] = A\ntochangetype[1] = A\ntochangetype[2] = B",
				host.exec("show tooprno tochangetype"));
		// Importing again over a filled grid asks first.
		assertTrue(host.exec("op routecompareimport").startsWith("confirm routecompareimport (YesNo)"));
		host.exec("confirm No");
		// Changing the route raises the same confirmation.
		assertTrue(host.exec("set paprocessroute 52").startsWith("confirm routecompareimport"));
		host.exec("confirm Yes");
		// After Yes the grid holds route 52's operations, so the third is now 40.
		assertEquals("tooprno[0] = 10\ntooprno[1] = 20\ntooprno[2] = 40", host.exec("show tooprno"));
		// Setting the restructure operation also asks, and after Yes only 10 and 40 remain.
		host.exec("set parestructuroprno 311");
		host.exec("confirm Yes");
		assertEquals("tooprno[0] = 10\ntooprno[1] = 40", host.exec("show tooprno"));
		host.exec("set pbrestructurqty 2");
		// After pbrestructurqty is set to 2, the denominator of row 0 reads 6.
		assertEquals("retqtydenominator[0] = 6", host.exec("show retqtydenominator"));
		String out = run(2, "op routecompareimport");
		assertTrue(out, out.endsWith("error: 工艺路线为空。\nop routecompareimport (pom_restructurbill): cancelled"));
	}

	@Test
	public void importFromStockBills() {
		// Runs three stock imports; each opens the stock picker, selects entries of bill 71 and
		// closes.
		String out = run(1, "op diffstockimport", "select 71:711", "close", "op retstockimport", "select 71:711 71:712", "close",
				"op scrapstockimport", "select 71:712", "close");
		// The diff import shows only entries with issued base quantity above zero, while the scrap
		// import filters by order entry 11 alone.
		assertTrue(out, out.contains("form opened: pom_mftstock show=Modal multi filters=[(orderentryid = 11 and (stockentry.actissuebaseqty > 0))]"
				+ " callback=MftOrderRestructureEdit:diffstockimport") && out.contains("filters=[(orderentryid = 11)] callback=MftOrderRestructureEdit:scrapstockimport"));
		assertShows("retmftmaterial retqtynumerator retreceivedbaseqty retsupplierid scrapmftmaterial scrapoprno diffmftmaterial diffoprno",
				"retmftmaterial[1] = 1501", "retmftmaterial[2] = 1502", "retqtynumerator[1] = 8", "retqtynumerator[2] = 2", "retreceivedbaseqty[1] = 16",
				"retsupplierid[1] = 100", "scrapmftmaterial[0] = 1502", "scrapoprno[0] = 20", "diffmftmaterial[1] = 1501", "diffoprno[1] = 10");
		out = run(2, "op retstockimport");
		// Bill 2 has no before-order entry, so the return import stops with an error.
		assertTrue(out, out.endsWith("error: 请先选择改制前生产工单分录信息。\nop retstockimport (pom_restructurbill): cancelled"));
	}

	@Test
	public void importFromBom() {
		String out = run(1, "op retbomimport", bomRows(612, 611), "op mrqbomimport", bomRows(621), "op diffbomimport", bomRows(612));
		// The return and requirement imports open the BOM query with BOM id, quantity 4 and
		// product, and the diff import opens a BOM comparison with the picked quantity for each
		// material.
		assertTrue(out, out.contains("form opened: pom_querybomconfig show=Modal params={bomIdStr=61, expendbomtimeStr=")
				&& out.contains("qtyStr=4, materialidStr=1600} callback=MftOrderRestructureEdit:retbomimport")
				&& out.contains("params={bomIdStr=62, ") && out.contains("qtyStr=4, materialidStr=1601} callback=MftOrderRestructureEdit:mrqbomimport")
				&& out.contains("form opened: mpdm_bomcompare show=Modal params={bomexpandconfig=97, pbbom=61, qty=4, pabom=62, pamftmaterial=1601, "
						+ "pbmftmaterial=1600, picksqty={\"1501\":16,\"1502\":0}} callback=MftOrderRestructureEdit:diffbomimport"));
		assertShows("retmftmaterial retqtynumerator retqtydenominator retreceivedbaseqty mrqmftmaterial mrqqtynumerator mrqqtydenominator "
				+ "mrqoprno diffmftmaterial diffqtynumerator", "retmftmaterial[1] = 1501", "retmftmaterial[2] = 1502", "retqtynumerator[1] = 8",
				"retqtynumerator[2] = 2", "retqtydenominator[2] = 4", "retreceivedbaseqty[1] = 16", "mrqmftmaterial[0] = 1503",
				"mrqqtynumerator[0] = 12", "mrqqtydenominator[0] = 4", "mrqoprno[0] = 30", "diffmftmaterial[1] = 1502", "diffqtynumerator[1] = 2");
		// The outputs of two runs on bill 2 are joined, and each of the four validation errors
		// must appear somewhere in them.
		out = run(2, "op retbomimport") + run(2, "op diffbomimport");
		for (String error : new String[] { "本次改制数量不允许为空", "改制前产品不允许为空", "改制前bom不允许为空", "改制后生产事务类型不能为空" }) {
			assertTrue(out, out.contains("error: " + error));
		}
		// Bill 3 lacks the quantity, after BOM and after product, so the requirement import
		// reports all three and ends cancelled.
		out = run(3, "op mrqbomimport");
		assertTrue(out, out.contains("error: 改制数量不允许为空") && out.contains("error: 改制后bom不允许为空") && out.contains("error: 改制后产品不允许为空")
				&& out.endsWith("cancelled"));
	}

	@Test
	public void loadInfoNewRetEntryAndSubmit() {
		run(1, "op loadinfo");
		assertEquals("tooprno[0] = 10\ntooprno[1] = 20\ntooprno[2] = 30", host.exec("show tooprno"));
		// A new return entry defaults its denominator to 4 and its received base quantity to 16.
		host.exec("op newretentry");
		assertEquals("retqtydenominator[0] = 4\nretreceivedbaseqty[0] = 16", host.exec("show retqtydenominator retreceivedbaseqty"));
		// Submitting fills parequiretype with 95.
		host.exec("op submit");
		assertEquals("parequiretype = 95", host.exec("show parequiretype"));
	}

	@Test
	public void batchNumberFromLotList() {
		String out = run(1, "click diffbatchno");
		// The lot picker is limited to material 501; choosing lot 81 and closing writes LOT-A into
		// row 0.
		assertTrue(out, out.contains("form opened: bd_lot show=Modal filters=[(material = 501)]"));
		host.exec("select 81");
		host.exec("close");
		assertEquals("diffbatchno[0] = LOT-A", host.exec("show diffbatchno"));
		// The extra-feed batch picker refuses until a material is entered.
		assertEquals("tip: 请先录入物料。", host.exec("click extbatchno"));
	}
}
