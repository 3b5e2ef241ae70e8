// Stand-in for the master-data application's model value reader (kd.bd.mpdm).
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {

	public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
		return (DynamicObject) model.getValue(key);
	}

	/** ZERO when the field is empty. */
	public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
		Object value = model.getValue(key);
		return value == null ? BigDecimal.ZERO : (BigDecimal) value;
	}
}
