// Stand-in for the master-data application's unit and quantity conversion helper (kd.bd.mpdm), over the platform's unit conversion.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;

public class BillUnitAndQtytHelper {

	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		return UnitConvertHelper.calculateNewQty(srcQty, srcUnit.getLong("id"), desUnit.getLong("id"), material.getLong("id"), new StringBuilder());
	}
}
