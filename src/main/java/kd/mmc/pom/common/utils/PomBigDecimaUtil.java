package kd.mmc.pom.common.utils;

import java.math.BigDecimal;

/** Decimal conversion of model values. */
public class PomBigDecimaUtil {

	/** The value as a decimal; null or blank is zero. */
	public static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String s = value == null ? "" : value.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}
}
