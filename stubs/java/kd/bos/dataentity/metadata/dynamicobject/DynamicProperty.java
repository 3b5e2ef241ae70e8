// Stand-in for the platform's typed field of a dynamic entity (kd.bos).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String type;

	public DynamicProperty(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<?> getPropertyType() {
		switch (type) {
		case "text":
			return String.class;
		case "int":
			return Integer.class;
		case "long":
			return Long.class;
		case "decimal":
			return BigDecimal.class;
		case "date":
			return Date.class;
		case "boolean":
			return Boolean.class;
		case "entry":
			return DynamicObjectCollection.class;
		default:
			return type.startsWith("mul:") ? DynamicObjectCollection.class : DynamicObject.class;
		}
	}
}
