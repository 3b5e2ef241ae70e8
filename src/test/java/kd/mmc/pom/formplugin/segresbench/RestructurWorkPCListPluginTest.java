/*
 * Checks the restructure bill list plugin inside and outside the pom_segreswork workbench. The
 * extra argument to the list command names the workbench, which then appears as the permission
 * entity of the opened pages.
 */
package kd.mmc.pom.formplugin.segresbench;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;

public class RestructurWorkPCListPluginTest {
	private static final String LIST = "list pom_restructurbill kd.mmc.pom.formplugin.segresbench.RestructurWorkPCListPlugin";
	private final Host host = new Host(getClass().getResource("/restructurworkpclistplugin/data.json").getPath());

	@Test
	public void previewClickedRow() {
		// On the workbench, selecting a row previews bill 5 in view status inside the flexpanelap2
		// container instead of a tab.
		host.exec(LIST + " pom_segreswork");
		assertEquals("form opened: pom_restructurbill_work pk=5 status=VIEW show=InContainer target=flexpanelap2 "
				+ "params={permissionentity=pom_segreswork} page=page3", host.exec("select 5"));
	}

	@Test
	public void newAsWorkbenchTab() {
		host.exec(LIST + " pom_segreswork");
		// Inside the workbench, new opens the bill as a tab in segmentrestruc, sends a form action
		// to the workbench page1 and cancels the list's own new; outside it the operation simply
		// runs.
		assertEquals("form opened: pom_restructurbill_new status=ADDNEW show=NewTabPage target=segmentrestruc params={permissionentity=pom_segreswork} "
				+ "page=page3\nform action sent: pom_segreswork page1\nop new (pom_restructurbill): cancelled", host.exec("op new"));
		host.exec(LIST);
		assertEquals("op new (pom_restructurbill): ok", host.exec("op new"));
	}

	@Test
	public void billnoLinkAsWorkbenchTabUpToTen() {
		host.exec(LIST + " pom_segreswork");
		assertEquals("form opened: pom_restructurbill_new pk=6 status=VIEW show=NewTabPage target=segmentrestruc params={permissionentity=pom_segreswork} "
				+ "page=page3\nform action sent: pom_segreswork page1", host.exec("link billno 6"));
		// The linked bill plus nine new tabs make ten open tabs, so the next link is refused with
		// the limit message; outside the workbench the link opens the plain bill page.
		for (int i = 0; i < 9; i++) {
			host.exec("op new");
		}
		assertEquals("message: 最多只能同时打开10个页签。", host.exec("link billno 5"));
		host.exec(LIST);
		assertEquals("form opened: pom_restructurbill pk=5 status=VIEW show=MainNewTabPage page=page14", host.exec("link billno 5"));
	}
}
