package kd.mmc.pom.common.mftorder.utils;

import kd.bos.bill.IBillView;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.form.IFormView;

/** Builds the push parameter from selected work-order entries to picking, return and apply bills. */
public class MftOrderToProorderUtil {

	public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String pushType) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
