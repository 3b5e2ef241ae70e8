package kd.mmc.pom.common.utils;

import java.math.BigDecimal;

/** Decimal conversion of model values. */
public class PomBigDecimaUtil {

	public static BigDecimal toBigDecimal(Object value) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
