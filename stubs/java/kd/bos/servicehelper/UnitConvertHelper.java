// Stand-in for the platform's unit conversion, from "bd_measureunitconv" records in the store.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/*
 * bd_measureunitconv {material, srcunit, desunit, numerator, denominator}: 1 srcunit = numerator / denominator
 * desunit, for that material (a bd_material id) or, without material, for every material. A material's own
 * record wins; a record is used in either direction.
 */
public class UnitConvertHelper {
	public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnit, Long desUnit, Long materialId, StringBuilder message) {
		if (srcUnit.equals(desUnit)) {
			return qty;
		}
		DynamicObject found = null;
		boolean reverse = false;
		for (DynamicObject conv : Store.get().find("bd_measureunitconv", null)) {
			long material = conv.getLong("material");
			boolean forward = conv.getLong("srcunit") == srcUnit && conv.getLong("desunit") == desUnit;
			boolean backward = conv.getLong("srcunit") == desUnit && conv.getLong("desunit") == srcUnit;
			if ((forward || backward) && (material == materialId || material == 0 && found == null)) {
				found = conv;
				reverse = !forward;
			}
		}
		if (found == null) {
			message.append("No conversion from unit ").append(srcUnit).append(" to unit ").append(desUnit).append('.');
			return BigDecimal.ZERO;
		}
		BigDecimal num = found.getBigDecimal(reverse ? "denominator" : "numerator");
		BigDecimal den = found.getBigDecimal(reverse ? "numerator" : "denominator");
		BigDecimal result = qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros();
		return result.scale() < 0 ? result.setScale(0) : result;
	}
}
