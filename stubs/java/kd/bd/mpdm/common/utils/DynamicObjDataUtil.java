// Stand-in for the master-data application's model value reader (kd.bd.mpdm); declared, behaviour in issue 4.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {

	public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}

	public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}
}
