// Stand-in for the master-data application's unit and quantity conversion helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillUnitAndQtytHelper {

	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
