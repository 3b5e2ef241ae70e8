/*
 * Checks the restructure bill list plugin on the data.json resource: the view-log operation for
 * selected bills, and the restructure operation that shows a modal progress page and then the
 * resulting log.
 */
package kd.mmc.pom.formplugin.segresbench;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;

public class OrderNewRestructListPluginTest {
	private final Host host = new Host(getClass().getResource("/ordernewrestructlistplugin/data.json").getPath());

	@Test
	public void viewLog() {
		host.exec("list pom_restructurbill kd.mmc.pom.formplugin.segresbench.OrderNewRestructListPlugin");
		host.exec("select 6");
		// Bill 6 has no downstream log, so only a tip appears; selecting 5 and 6 opens one list
		// filtered to log 700, and the operation reports ok in both cases.
		assertEquals("tip: No restructure log for the selected bills.\nop viewsegreslog (pom_restructurbill): ok", host.exec("op viewsegreslog"));
		host.exec("select 5 6");
		assertEquals("form opened: pom_segres_log_order show=MainNewTabPage multi filters=[(id in [700])] page=page2\n"
				+ "op viewsegreslog (pom_restructurbill): ok", host.exec("op viewsegreslog"));
	}

	@Test
	public void restructureWithProgress() {
		host.exec("list pom_restructurbill kd.mmc.pom.formplugin.segresbench.OrderNewRestructListPlugin");
		host.exec("select 5");
		// The logid option given to the operation comes back as the progress page's return data;
		// closing that page refreshes the list and opens log 700 in view status as a new tab.
		assertEquals("op newrestruct (pom_restructurbill): ok {logid=700}\nform opened: mpdm_syncprocess show=Modal params={operatekey=newrestruct} "
				+ "callback=OrderNewRestructListPlugin:taskcloseback page=page2\nreturn data: 700", host.exec("op newrestruct logid=700"));
		assertEquals("closed: mpdm_syncprocess page2\nop refresh (pom_restructurbill): ok\n"
				+ "form opened: pom_segres_log_order pk=700 status=VIEW show=MainNewTabPage page=page3", host.exec("close"));
	}
}
