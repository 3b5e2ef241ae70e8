/*
 * Tests DistribOrderSplitEdit on pom_distribsplit, opened for plan 5. It checks the values
 * prefilled from the plan and the warehouse and location filters. It also checks that a split
 * reduces the plan and saves a new plan, DP-2, holding the split quantity.
 */
package kd.mmc.pom.formplugin.distribsplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DistribOrderSplitEditTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host("src/test/resources/distribordersplitedit/data.json");
		// The page parameter must be set before the form opens, since it names the plan to split.
		host.exec("param distrbplanId 5");
		host.exec("open pom_distribsplit kd.mmc.pom.formplugin.distribsplit.DistribOrderSplitEdit");
	}

	/**
	 * Renders a plan as "reqqty: seq=rqty ..." with trailing zeros stripped, for example "7: 1=5
	 * 2=2".
	 */
	private static String qtys(DynamicObject plan) {
		DynamicObjectCollection rows = plan.getDynamicObjectCollection("entryentity");
		StringBuilder s = new StringBuilder(plan.getBigDecimal("reqqty").stripTrailingZeros().toPlainString()).append(':');
		rows.forEach(r -> s.append(' ').append(r.getInt("seq")).append('=').append(r.getBigDecimal("rqty").stripTrailingZeros().toPlainString()));
		return s.toString();
	}

	@Test
	public void prefillsFromThePlan() {
		assertEquals("material = 500\nunit = 1\nreqqty = 12\nsupplyorg = 100", host.exec("show material unit reqqty supplyorg"));
	}

	@Test
	public void warehouseFilterOfSupplyOrg() {
		assertEquals("f7 warehouse: bd_warehouse filters=[(id in [31])]", host.exec("f7 warehouse"));
		Store.get().raw("im_warehousesetup").clear();
		// Without warehouse setups the filter becomes id = 0, which offers no warehouse.
		assertEquals("f7 warehouse: bd_warehouse filters=[(id = 0)]", host.exec("f7 warehouse"));
	}

	@Test
	public void locationFilterNeedsWarehouse() {
		assertEquals("tip: 请先选择拆分后的“仓库”。\nf7 stocklocat: cancelled", host.exec("f7 stocklocat"));
		host.exec("set warehouse 31");
		assertEquals("f7 stocklocat: bd_location filters=[(id in [41, 42])]", host.exec("f7 stocklocat"));
	}

	@Test
	public void splitMovesRowsFromTheEnd() {
		// The split quantity must lie strictly between 0 and the required 12, so both 0 and 12 are
		// refused.
		assertTrue(host.exec("click btnok").startsWith("tip: 拆分数量须大于零，且小于需求数量。"));
		host.exec("set splitqty 12");
		assertTrue(host.exec("click btnok").startsWith("tip: "));
		host.exec("set warehouse 31");
		host.exec("set stocklocat 42");
		host.exec("set splitqty 5");
		// Splitting 5 of 12 leaves 7 on plan 5 and puts 5 on DP-2, with the chosen warehouse,
		// location, creator and material.
		assertEquals("return data: true\nclosed: pom_distribsplit page1", host.exec("click btnok"));
		assertEquals("7: 1=5 2=2", qtys(Store.get().load("pom_distribplan", 5)));
		DynamicObject split = Store.get().find("pom_distribplan", new QFilter("billno", "=", "DP-2").toArray()).get(0);
		assertEquals("5: 1=4 2=1", qtys(split));
		assertEquals(31L, split.getLong("warehouse_id"));
		assertEquals(42L, split.getLong("stocklocat_id"));
		assertEquals(1L, split.getLong("creator_id"));
		assertEquals(500L, split.getLong("material_id"));
		assertEquals("2026-12-16 09:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(split.getDate("createtime")));
	}
}
