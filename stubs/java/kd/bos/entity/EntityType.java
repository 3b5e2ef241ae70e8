// Stand-in for the platform's entity (or entry) metadata: the store's type of that entity or entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(DynamicObjectType type) {
		super(type);
	}
}
