// Stand-in for the master-data application's stock-bill field-list helper (kd.bd.mpdm): the select list from the entity's metadata.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class StockCulUtils {

	/** The entity's header fields and its entries' fields as "entry.field", comma-separated. */
	public static String selectStockProperties(String entity) {
		DynamicObjectType type = Store.get().type(entity);
		List<String> fields = new ArrayList<>();
		for (Map.Entry<String, String> f : type.fields().entrySet()) {
			if (!"entry".equals(f.getValue())) {
				fields.add(f.getKey());
			} else {
				type.entryType(f.getKey()).fields().keySet().forEach(e -> fields.add(f.getKey() + "." + e));
			}
		}
		return String.join(",", fields);
	}
}
