package kd.mmc.pom.common.mftorder.utils;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Child work orders: the child-consumption page and the check for entries that have children. */
public class OrderGenChildOrderUtils {

	public static FormShowParameter createShowParameter(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}

	public static List<String> queryExistsChildOrder(String entity, Object pk, Object billNo, List<Object> entryIds) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
