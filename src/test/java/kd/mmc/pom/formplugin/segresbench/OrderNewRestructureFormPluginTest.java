/*
 * Repeats the view-log and restructure checks from an opened pom_restructurbill_new bill with the
 * form plugin, so the bills concerned are the open bill itself rather than a list selection. A
 * failing operation is expected to report its message.
 */
package kd.mmc.pom.formplugin.segresbench;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;

public class OrderNewRestructureFormPluginTest {
	private final Host host = new Host(getClass().getResource("/ordernewrestructureformplugin/data.json").getPath());

	@Test
	public void viewLog() {
		host.exec("open pom_restructurbill_new kd.mmc.pom.formplugin.segresbench.OrderNewRestructureFormPlugin 5");
		assertEquals("form opened: pom_segres_log_order show=MainNewTabPage multi filters=[(id in [700])] page=page2\n"
				+ "op viewsegreslog (pom_restructurbill_new): ok", host.exec("op viewsegreslog"));
		// Reopening on bill 6, which has no downstream log, yields only a tip, while the operation
		// still reports ok.
		host.exec("open pom_restructurbill_new kd.mmc.pom.formplugin.segresbench.OrderNewRestructureFormPlugin 6");
		assertEquals("tip: No restructure log for the selected bills.\nop viewsegreslog (pom_restructurbill_new): ok", host.exec("op viewsegreslog"));
	}

	@Test
	public void restructureWithProgress() {
		host.exec("open pom_restructurbill_new kd.mmc.pom.formplugin.segresbench.OrderNewRestructureFormPlugin 5");
		// The progress page opened here is page2, which the following close dismisses before the
		// log opens as page3.
		host.exec("op newrestruct logid=700");
		assertEquals("closed: mpdm_syncprocess page2\nop refresh (pom_restructurbill_new): ok\n"
				+ "form opened: pom_segres_log_order pk=700 status=VIEW show=MainNewTabPage page=page3", host.exec("close"));
		// The fail command makes the next newrestruct fail with this message, and the expected
		// reply shows only the failure, with no progress page.
		host.exec("fail newrestruct Nothing to restructure");
		assertEquals("op newrestruct (pom_restructurbill_new): failed: Nothing to restructure", host.exec("op newrestruct"));
	}
}
