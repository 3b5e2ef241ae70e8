/*
 * Drives the pom_issueplancalc form with IssuePlanCalcPlugin through a Host loaded from a JSON
 * data file, sending text commands and comparing the text they return. Tests cover the default org
 * taken from the permissions in the store context, the plan-program picker filter, and the
 * calendar check with its Yes/No confirmation before a calculation. They also cover opening,
 * stopping and closing the calculation log page.
 */
package kd.mmc.pom.formplugin.allocationplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Store;

public class IssuePlanCalcPluginTest {
	private static final String OPEN = "open pom_issueplancalc kd.mmc.pom.formplugin.allocationplan.IssuePlanCalcPlugin";
	private Host host;

	@Before
	public void setUp() {
		// A new Host per test, so no page state carries over between tests.
		host = new Host("src/test/resources/issueplancalc/data.json");
	}

	/**
	 * null removes the permissions key, otherwise the JSON array is stored. Each call then reopens
	 * the form and returns its org.
	 */
	private String open(String permissions) {
		if (permissions == null) {
			Store.get().context().remove("permissions");
		} else {
			Store.get().context().put("permissions", JSON.parseArray(permissions));
		}
		host.exec(OPEN);
		return host.exec("show org");
	}

	@Test
	public void defaultOrganisation() {
		// With no permissions the org is 100, and two entries for this form still give 100. One
		// entry carrying a permItem gives 101, and entries for another form only give null.
		assertEquals("org = 100", open(null));
		assertEquals("org = 100", open("[{\"entity\":\"pom_issueplancalc\",\"org\":101},{\"entity\":\"pom_issueplancalc\",\"org\":100}]"));
		assertEquals("org = 101", open("[{\"entity\":\"pom_issueplancalc\",\"permItem\":\"47150e89000000ac\",\"org\":101}]"));
		assertEquals("org = null", open("[{\"entity\":\"another_form\",\"org\":100}]"));
	}

	@Test
	public void planProgramPickerFilter() {
		host.exec(OPEN);
		// Clearing the org makes the picker report an error and cancel instead of opening.
		assertEquals("f7 plangram: pom_planprogram filters=[(createorg.id = 101), (status = C), (enable = 1)]", host.exec("f7 plangram"));
		host.exec("set org null");
		String out = host.exec("f7 plangram");
		assertTrue(out, out.contains("error: 请先录入“计划组织”。") && out.contains("f7 plangram: cancelled"));
	}

	@Test
	public void startCalculationChecksCalendarAndRerunsOnYes() {
		host.exec(OPEN);
		// Without a plan program the calculation stops with an error. With the first plan date it
		// runs at once, while the later date asks for confirmation first.
		assertTrue(host.exec("op startcaculate").startsWith("error: 请先录入“计划方案”。"));
		host.exec("set plangram 1");
		host.exec("set plandate \"2026-11-15\"");
		assertEquals("op startcaculate (pom_issueplancalc): ok", host.exec("op startcaculate"));
		host.exec("set plandate \"2026-12-10\"");
		String out = host.exec("op startcaculate");
		assertTrue(out, out.startsWith("confirm confirm_exec (YesNo): 组织（Plant 2）") && out.endsWith("cancelled"));
		// No answers with empty output and runs nothing. The next start asks again, and Yes reruns
		// the operation with exec_callback=true.
		assertEquals("", host.exec("confirm No"));
		host.exec("op startcaculate");
		assertEquals("op startcaculate (pom_issueplancalc): ok {exec_callback=true}", host.exec("confirm Yes"));
		// A Yes is not remembered: the next start asks again. Without an org the operation is
		// cancelled with no message.
		out = host.exec("op startcaculate");
		assertTrue(out, out.startsWith("confirm confirm_exec (YesNo): 组织（Plant 2）") && out.endsWith("cancelled"));
		host.exec("set org null");
		assertEquals("op startcaculate (pom_issueplancalc): cancelled", host.exec("op startcaculate"));
	}

	/** Starts a calculation whose server side returns log 9001; returns what that recorded. */
	private String startWithLog() {
		host.exec(OPEN, "set plangram 1", "set plandate \"2026-11-15\"");
		// caculateLogId=9001 is the log id the server side reports for this start.
		return host.exec("op startcaculate caculateLogId=9001");
	}

	@Test
	public void calculationLogOpens() {
		String out = startWithLog();
		assertTrue(out, out.endsWith("form opened: mrp_caculate_log pk=9001 status=EDIT show=MainNewTabPage params={id=9001} "
				+ "callback=IssuePlanCalcPlugin:flex_caculate_log page=page2"));
	}

	@Test
	public void stopThroughTheLogPage() {
		host.exec(OPEN);
		// Stop before any calculation succeeds with no message; after one it reports success. The
		// preceding "fail stop" makes the next stop fail with that text appended.
		assertEquals("op stop (pom_issueplancalc): ok", host.exec("op stop"));
		startWithLog();
		assertTrue(host.exec("op stop").contains("success: 终止成功。"));
		String out = host.exec("fail stop the calculation has ended", "op stop");
		assertTrue(out, out.contains("message: 终止失败。 | the calculation has ended"));
	}

	@Test
	public void closingTheLogClosesTheForm() {
		startWithLog();
		// Closing the log page closes it first and then the calculation form.
		assertEquals("closed: mrp_caculate_log page2\nclosed: pom_issueplancalc page1", host.exec("close"));
	}
}
