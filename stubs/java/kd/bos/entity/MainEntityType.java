// Stand-in for the platform's main entity metadata: the entity and all its entries and subentries by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
	public MainEntityType(DynamicObjectType type) {
		super(type);
	}

	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
		all.put(type.getName(), new EntityType(type));
		for (DynamicObjectType entry : type.entryTypes().values()) {
			collect(entry, all);
		}
	}
}
