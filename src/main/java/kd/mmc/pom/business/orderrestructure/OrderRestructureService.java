/*
 * Serves the restructure bill in several ways. It resolves the accounting org behind an inventory
 * org and sums issued base quantities from a work order's component list. It also lists an
 * entity's non-entry properties, opens the BOM picker, and passes each bill's route to
 * RestructurManftechRouteUtils. The seven entry builders all delegate to addRows. Each passes a
 * source key table (STOCK for component-list rows, BOM for BOM rows) plus the target entry, field
 * prefix, unit field, parent-sequence field and header quantity field. addRows reads the header
 * quantity from the model before it appends any row.
 */
package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;

/** Lookups and entry builders of the restructure bill (pom_restructurbill). */
public class OrderRestructureService {

	/**
	 * An org that is null or already flagged fisaccounting is returned as it is. Otherwise the
	 * related orgs come from getFromOrgs and only the first one is loaded from the bos_org cache;
	 * an empty list gives null.
	 */
	public static DynamicObject queryAccountingByInventory(DynamicObject inventoryOrg) {
		if (inventoryOrg == null || inventoryOrg.getBoolean("fisaccounting")) {
			return inventoryOrg;
		}
		List<Long> owners = OrgUnitServiceHelper.getFromOrgs("05", inventoryOrg.getLong("id"), "10");
		return owners.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org");
	}

	/**
	 * Returns the pom_mftstock bill whose orderentryid matches; a null result is accepted by
	 * calReceivedBaseQty, which then gives zero.
	 */
	public static DynamicObject queryMftStockForReceivedBaseQty(long orderEntryId) {
		return BusinessDataServiceHelper.loadSingle("pom_mftstock", new QFilter[] { new QFilter("orderentryid", QCP.equals, orderEntryId) });
	}

	public static BigDecimal calReceivedBaseQty(long mftMaterialId, String oprParent, String oprNo, DynamicObject configuredCode,
			DynamicObject stockBill) {
		BigDecimal qty = BigDecimal.ZERO;
		if (stockBill == null) {
			return qty;
		}
		// A null configured code becomes 0, so it matches only rows whose configuredcode_id is 0.
		long code = configuredCode == null ? 0L : configuredCode.getLong("id");
		for (DynamicObject row : stockBill.getDynamicObjectCollection("stockentry")) {
			// A row counts only when material, process sequence (compared with oprParent),
			// operation number and configured code all match; Objects.equals lets two null strings
			// match. Example: two rows for material 5, sequence "A", operation "10", code 0, with
			// 2 and 3 issued, give 5.
			if (row.getLong("materialid_id") == mftMaterialId && Objects.equals(row.getString("processseq"), oprParent)
					&& Objects.equals(row.getString("oprno"), oprNo) && row.getLong("configuredcode_id") == code) {
				qty = qty.add(row.getBigDecimal("actissuebaseqty"));
			}
		}
		return qty;
	}

	/**
	 * Properties whose metadata field type is "entry" are left out; the LinkedHashSet keeps
	 * metadata order and holds each name once.
	 */
	public static Set<String> getAllProperties(String entity) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
		Set<String> keys = new LinkedHashSet<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!"entry".equals(type.fieldType(p.getName()))) {
				keys.add(p.getName());
			}
		}
		return keys;
	}

	/** The BOM picker: a modal page of formId whose close reaches the plug-in with actionId. */
	public static FormShowParameter importBom(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
		return OrderGenChildOrderUtils.createShowParameter(caption, plugin, actionId, formId);
	}

	public static void addRetstockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		addRows(model, stockEntries, STOCK, "retstockentry", "ret", "materialunitid", "oprparent", "pbrestructurqty");
	}

	public static void addScrapStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		// The scrap entry names its unit field materialunit, where the return and difference
		// entries use materialunitid.
		addRows(model, stockEntries, STOCK, "scrapstockentry", "scrap", "materialunit", "oprparent", "pbrestructurqty");
	}

	public static void addDiffStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		addRows(model, stockEntries, STOCK, "diffreturnstockentry", "diff", "materialunitid", "oprparent", "pbrestructurqty");
	}

	public static void addRetstockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		addRows(model, bomRows, BOM, "retstockentry", "ret", "materialunitid", "oprparent", "pbrestructurqty");
	}

	public static void addScrapStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		addRows(model, bomRows, BOM, "scrapstockentry", "scrap", "materialunit", "oprparent", "pbrestructurqty");
	}

	public static void addMrpStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		// The requirement entry is the only one that writes the parent sequence into processseq
		// and the unit into baseunitid, and the only one that scales by the header field
		// parestructurqty.
		addRows(model, bomRows, BOM, "mrqstockentry", "mrq", "baseunitid", "processseq", "parestructurqty");
	}

	public static void addDIffStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		addRows(model, bomRows, BOM, "diffreturnstockentry", "diff", "materialunitid", "oprparent", "pbrestructurqty");
	}

	/**
	 * Bills without a paprocessroute are left untouched. For the others, the route is reloaded as
	 * pdm_route and passed on together with the order entry's manftech (null when no order entry
	 * is set) and the restructure operation number ("0" when none is set).
	 */
	public static void createRestructToEntity(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			DynamicObject route = bill.getDynamicObject("paprocessroute");
			DynamicObject orderEntry = bill.getDynamicObject("pborderentryid");
			DynamicObject splitOpr = bill.getDynamicObject("parestructuroprno");
			if (route != null) {
				RestructurManftechRouteUtils.setToEntryentity(bill,
						orderEntry == null ? null : RestructurManftechRouteUtils.getManftechByOrderEntryId(orderEntry.getLong("id")),
						BusinessDataServiceHelper.loadSingle(route.getPkValue(), "pdm_route"), splitOpr == null ? "0" : splitOpr.getString("oprno"));
			}
		}
	}

	/** Source keys (stock row, BOM row): material, process sequence, operation, configured code, supply org, mode, supplier, usage. */
	private static final String[] STOCK = { "materialid", "processseq", "oprno", "configuredcode", "supplyorgid", "supplymode", "supplierid",
			"qtynumerator", "qtydenominator" };
	/**
	 * Positions must line up with STOCK: index 0 is the material, 1 to 6 feed the target fields in
	 * order, 7 and 8 are the usage numerator and denominator. The two nulls (supply mode,
	 * supplier) make addRows skip those fields for BOM rows.
	 */
	private static final String[] BOM = { "entrymaterial", "entryprocessseq", "entryoprno", "entryconfiguredcode", "entrysupplyorg", null, null,
			"entryqtynumerator", "entryqtydenominator" };

	/**
	 * Appends one row per source row (in id order) to the entry of prefix p: the material with its master and base unit, the
	 * operation, configured code and supply fields, and the quantity: usage x header quantity qtyKey over that quantity.
	 */
	private static void addRows(IDataModel model, Map<String, DynamicObject> rows, String[] src, String entry, String p, String unitKey,
			String parentKey, String qtyKey) {
		// Read once before any row is added, so every new row is scaled by the same header
		// quantity.
		BigDecimal qty = (BigDecimal) model.getValue(qtyKey);
		// to[i] receives the source value at src[i + 1]; src[0], the material, is written
		// separately below.
		String[] to = { parentKey, "oprno", "configuredcode", "supplyorgid", "supplymode", "supplierid" };
		// Sorting by id fixes the row order whatever order the map yields.
		rows.values().stream().sorted(Comparator.comparingLong(d -> d.getLong("id"))).forEach(s -> {
			int row = model.createNewEntryRow(entry);
			DynamicObject material = s.getDynamicObject(src[0]);
			model.setValue(p + "mftmaterial", material, row);
			// The master material and its base unit are taken from the source material, so that
			// material and its masterid must both be present.
			model.setValue(p + "material", material.get("masterid"), row);
			model.setValue(p + unitKey, material.getDynamicObject("masterid").get("baseunit"), row);
			for (int i = 0; i < to.length; i++) {
				if (src[i + 1] != null) {
					model.setValue(p + to[i], s.get(src[i + 1]), row);
				}
			}
			// The numerator becomes usage numerator × header quantity / usage denominator, with 10
			// decimals HALF_UP and trailing zeros stripped; a zero denominator gives 0. Example:
			// usage 2/3 with header quantity 6 gives 2 × 6 / 3 = 4, and qtydenominator is set to
			// 6, so the row keeps the ratio 4/6 = 2/3.
			BigDecimal den = s.getBigDecimal(src[8]);
			model.setValue(p + "qtynumerator", den.signum() == 0 ? BigDecimal.ZERO
					: s.getBigDecimal(src[7]).multiply(qty).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros(), row);
			model.setValue(p + "qtydenominator", qty, row);
		});
	}
}
