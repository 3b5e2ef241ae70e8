// Stand-in for the master-data application's workbench permission helper (kd.bd.mpdm); declared, behaviour in issue 6.
package kd.bd.mpdm.common.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class WorkBenchPermissionUtils {

	public static void shipPermissionCondition(IFormView view, FormShowParameter showParameter) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}

	public static void skipPermission(IFormView view, FormShowParameter showParameter) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}
}
