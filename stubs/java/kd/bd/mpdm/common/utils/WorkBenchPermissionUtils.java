// Stand-in for the master-data application's workbench permission helper (kd.bd.mpdm): a form opened from a workbench answers to the workbench's app and entity.
package kd.bd.mpdm.common.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class WorkBenchPermissionUtils {

	public static void shipPermissionCondition(IFormView view, FormShowParameter showParameter) {
		skipPermission(view, showParameter);
	}

	/** The workbench is the view's parent page, else the view itself. */
	public static void skipPermission(IFormView view, FormShowParameter showParameter) {
		IFormView bench = view.getParentView() != null ? view.getParentView() : view;
		showParameter.setAppId(bench.getFormShowParameter().getAppId());
		showParameter.setCustomParam("permissionentity", bench.getEntityId());
	}
}
