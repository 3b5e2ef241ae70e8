/*
 * Opens bill 5 of pom_restructurbill_new with its PC edit plugin and checks three things. The
 * work-centre picker should be filtered by the bill's org. The process route should be recomputed
 * when the after transaction type or material changes. The bill type should be cached into the
 * show parameter when the bill opens.
 */
package kd.mmc.pom.formplugin.segresbench;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;

public class NewMftOrderRestructurePCEditTest {
	private final Host host = new Host(getClass().getResource("/newmftorderrestructurepcedit/data.json").getPath());

	private String open() {
		return host.exec("open pom_restructurbill_new kd.mmc.pom.formplugin.segresbench.NewMftOrderRestructurePCEdit 5");
	}

	@Test
	public void workCentrePickerFilteredByOrg() {
		open();
		assertEquals("f7 paworkcenter: mpdm_workcentre filters=[(createorg = 100)]", host.exec("f7 paworkcenter"));
		host.exec("set org null");
		assertEquals("f7 paworkcenter: mpdm_workcentre filters=[]", host.exec("f7 paworkcenter"));
	}

	@Test
	public void processRouteRecomputed() {
		open();
		// Type 73 is expected to yield route 92 and type 74 none; clearing the material then
		// clears unit, BOM and route together.
		host.exec("set patransactiontype 73");
		assertEquals("paprocessroute = 92", host.exec("show paprocessroute"));
		host.exec("set patransactiontype 74");
		assertEquals("paprocessroute = null", host.exec("show paprocessroute"));
		host.exec("set patransactiontype 73");
		host.exec("set pamftmaterial null");
		assertEquals("paunit = null\npabom = null\npaprocessroute = null", host.exec("show paunit pabom paprocessroute"));
	}

	@Test
	public void billTypeIntoShowParameter() {
		assertEquals("show parameter cached: billtype=20", open());
	}
}
