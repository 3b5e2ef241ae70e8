package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Lookups and entry builders of the restructure bill (pom_restructurbill). */
public class OrderRestructureService {

	public static DynamicObject queryAccountingByInventory(DynamicObject inventoryOrg) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static DynamicObject queryMftStockForReceivedBaseQty(long orderEntryId) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static BigDecimal calReceivedBaseQty(long mftMaterialId, String oprParent, String oprNo, DynamicObject configuredCode,
			DynamicObject stockBill) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}

	public static Set<String> getAllProperties(String entity) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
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
