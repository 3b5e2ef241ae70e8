/*
 * Drives the pom_mftorderreqoutrpt report form through a scripted Host loaded with the data.json
 * resource, opening it with its edit plugin and comparing the host's text replies. The tests
 * expect default org 101 and plan-date ranges covering February 2026, reversed date pairs that
 * move the other bound, and a query refused when a required filter is blank. They also expect an
 * order-number picker limited to the chosen org and a material picker limited to main products.
 */
package kd.mmc.pom.formplugin.rpt;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;

public class MftorderReqoutRptEditTest {
	private final Host host = new Host(getClass().getResource("/mftorderreqoutrptedit/data.json").getPath());

	/**
	 * JUnit builds a new instance, and so a new Host, for each test, so every test opens the form
	 * on unchanged data.
	 */
	@Before
	public void open() {
		host.exec("open pom_mftorderreqoutrpt kd.mmc.pom.formplugin.rpt.MftorderReqoutRptEdit");
	}

	@Test
	public void defaults() {
		assertEquals("orgfield = 101\nplanbegintimestart = 2026-02-01 00:00:00\nplanbegintimeend = 2026-02-28 23:59:59\n"
				+ "planendtimestart = 2026-02-01 00:00:00\nplanendtimeend = 2026-02-28 23:59:59",
				host.exec("show orgfield planbegintimestart planbegintimeend planendtimestart planendtimeend"));
	}

	@Test
	public void datePairsKeptInOrder() {
		// An end of 2026-01-20 lies before the default start of 2026-02-01, so the start is
		// expected to be pulled down to that day at midnight; the plan-end start of 2026-03-05
		// likewise pushes the plan-end end up to it.
		host.exec("set planbegintimeend \"2026-01-20\"");
		host.exec("set planendtimestart \"2026-03-05\"");
		assertEquals("planbegintimestart = 2026-01-20 00:00:00\nplanendtimeend = 2026-03-05 00:00:00",
				host.exec("show planbegintimestart planendtimeend"));
	}

	@Test
	public void queryChecksFiltersAndPassesReportId() {
		assertEquals("query: {reportentity=pom_mftorderreqoutrpt}", host.exec("query"));
		// A blank pick status counts as a missing required filter; the next step restores a pick
		// status but clears planendtimeend, and the query is still expected to be refused.
		host.exec("set pickstatusfield \"\"");
		assertEquals("tip: 请检查必录项。\nquery: refused", host.exec("query"));
		host.exec("set pickstatusfield \",A,\"", "set planendtimeend null");
		assertEquals("tip: 请检查必录项。\nquery: refused", host.exec("query"));
	}

	@Test
	public void pickOrderNumber() {
		// The order picker opens modally, filtered to org 101, with a callback keyed to ordernoend
		// so that the selected order's number lands in that field.
		assertEquals("form opened: pom_mftorder show=Modal filters=[(org.id = 101)] callback=MftorderReqoutRptEdit:ordernoend page=page2",
				host.exec("click ordernoend"));
		host.exec("select 1");
		host.exec("close");
		assertEquals("ordernoend = MO-1", host.exec("show ordernoend"));
		// Without an org, clicking the start order number is expected to give a tip instead of a
		// picker.
		host.exec("set orgfield null");
		assertEquals("tip: 请先录入“生产组织”。", host.exec("click ordernostart"));
	}

	@Test
	public void mainProductsOnlyAndOrderLink() {
		assertEquals("f7 productidstart: bd_material filters=[(ismainproduct = 1)]", host.exec("f7 productidstart"));
		assertEquals("form opened: pom_mftorder pk=1 status=VIEW show=MainNewTabPage page=page2", host.exec("link orderno 0"));
	}
}
