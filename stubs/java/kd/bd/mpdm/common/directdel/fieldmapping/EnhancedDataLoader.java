// Stand-in for the master-data application's direct-delivery field mapper (kd.bd.mpdm): source entry rows to target fields by directdel/fieldmapping.json.
package kd.bd.mpdm.common.directdel.fieldmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/*
 * fieldmapping.json: {"<srcForm>.<srcEntry>><tarForm>.<tarEntry>": {"<target field>": "<source path>" or "<path>-<path>"}}.
 * One map per source entry row (its first subentry row when a path names one); references give their ids.
 */
public class EnhancedDataLoader {

	private final String srcForm;
	private final String srcEntry;
	private final JSONObject mapping;

	public EnhancedDataLoader(String srcForm, String srcEntry, String tarForm, String tarEntry) {
		this.srcForm = srcForm;
		this.srcEntry = srcEntry;
		this.mapping = Store.resource("directdel/fieldmapping.json").getJSONObject(srcForm + "." + srcEntry + ">" + tarForm + "." + tarEntry);
	}

	public List<Map<String, Object>> loadData(Set<Object> entryIds) {
		Set<String> paths = new LinkedHashSet<>();
		paths.add(srcEntry + ".id");
		mapping.values().forEach(p -> paths.addAll(Arrays.asList(((String) p).split("-"))));
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
		for (DynamicObject row : Store.get().query(srcForm, String.join(",", paths),
				new QFilter(srcEntry + ".id", "in", entryIds).toArray(), null, -1)) {
			rows.computeIfAbsent(row.get(srcEntry + ".id"), k -> {
				Map<String, Object> values = new LinkedHashMap<>();
				mapping.forEach((field, path) -> {
					String[] sides = ((String) path).split("-");
					values.put(field, sides.length == 1 ? row.get(sides[0]) : DynamicObjectType.toDecimal(row.get(sides[0]))
							.subtract(DynamicObjectType.toDecimal(row.get(sides[1]))));
				});
				return values;
			});
		}
		return new ArrayList<>(rows.values());
	}
}
