// Stand-in for the master-data application's segment-resource log viewer (kd.bd.mpdm); declared, behaviour in issues 5 and 6.
package kd.bd.mpdm.business.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SegResLookLogHelper {

	public static void lookOrderSegResLogAndShow(IFormView view, Long[] orderIds) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}

	public static void lookTargetDownBillAndShow(IFormView view, String entityId, Long[] billIds, String logEntity) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}

	public static void showSyncProcess(IFormView view, FormOperate operate, CloseCallBack closeCallBack) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}

	public static void showSegResLogPage(IFormView view, String logId, boolean topShow) {
		throw new UnsupportedOperationException("issue 6: Stock preparation and restructure workbench");
	}
}
