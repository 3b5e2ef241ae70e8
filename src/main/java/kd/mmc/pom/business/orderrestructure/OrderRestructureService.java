package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

/** Lookups and entry builders of the restructure bill (pom_restructurbill). */
public class OrderRestructureService {

	public static DynamicObject queryAccountingByInventory(DynamicObject inventoryOrg) {
		if (inventoryOrg == null || inventoryOrg.getBoolean("fisaccounting")) {
			return inventoryOrg;
		}
		List<Long> owners = OrgUnitServiceHelper.getFromOrgs("05", inventoryOrg.getLong("id"), "10");
		return owners.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org");
	}

	public static DynamicObject queryMftStockForReceivedBaseQty(long orderEntryId) {
		return BusinessDataServiceHelper.loadSingle("pom_mftstock", new QFilter[] { new QFilter("orderentryid", QCP.equals, orderEntryId) });
	}

	public static BigDecimal calReceivedBaseQty(long mftMaterialId, String oprParent, String oprNo, DynamicObject configuredCode,
			DynamicObject stockBill) {
		BigDecimal qty = BigDecimal.ZERO;
		if (stockBill == null) {
			return qty;
		}
		long code = configuredCode == null ? 0L : configuredCode.getLong("id");
		for (DynamicObject row : stockBill.getDynamicObjectCollection("stockentry")) {
			if (row.getLong("materielid_id") == mftMaterialId && Objects.equals(row.getString("processseq"), oprParent)
					&& Objects.equals(row.getString("oprno"), oprNo) && row.getLong("configuredcode_id") == code) {
				qty = qty.add(row.getBigDecimal("actissuebaseqty"));
			}
		}
		return qty;
	}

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

	public static FormShowParameter importBom(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addRetstockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addScrapStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addDiffStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addRetstockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addScrapStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addMrpStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void addDIffStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void createRestructToEntity(List<DynamicObject> bills) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
