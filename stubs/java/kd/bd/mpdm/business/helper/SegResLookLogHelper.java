// Stand-in for the master-data application's segment-restructure log viewer (kd.bd.mpdm): logs downstream of bills and work orders, the task progress page, a log page.
package kd.bd.mpdm.business.helper;

import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class SegResLookLogHelper {

	/** The segment-resource logs (pom_segres_log_order) downstream of the work orders. */
	public static void lookOrderSegResLogAndShow(IFormView view, Long[] orderIds) {
		lookTargetDownBillAndShow(view, "pom_mftorder", orderIds, "pom_segres_log_order");
	}

	/** The logEntity records downstream of the bills (botp_link), as a list; a tip when there are none. */
	public static void lookTargetDownBillAndShow(IFormView view, String entityId, Long[] billIds, String logEntity) {
		Set<Long> logs = BFTrackerServiceHelper.findTargetBills(Store.get().type(entityId).getName(), billIds).get(logEntity);
		if (logs == null) {
			view.showTipNotification("No restructure log for the selected bills.");
			return;
		}
		ListShowParameter p = ShowFormHelper.createShowListForm(logEntity, true);
		p.getListFilterParameter().setFilter(new QFilter("id", "in", logs));
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(p);
	}

	/** The progress page of the restructure task; the task's log id (option variable "logid", set by the operation's
	 * server side) is what the page returns when it closes. */
	public static void showSyncProcess(IFormView view, FormOperate operate, CloseCallBack closeCallBack) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("mpdm_syncprocess");
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setCustomParam("operatekey", operate.getOperateKey());
		p.setCloseCallBack(closeCallBack);
		view.showForm(p);
		view.getView(p.getPageId()).returnDataToParent(operate.getOption().getVariableValue("logid"));
	}

	/** Opens the pom_segres_log_order record logId, on top (main tab) or modal; nothing without a log id. */
	public static void showSegResLogPage(IFormView view, String logId, boolean topShow) {
		if (StringUtils.isBlank(logId)) {
			return;
		}
		BillShowParameter p = new BillShowParameter();
		p.setFormId("pom_segres_log_order");
		p.setPkId(Long.valueOf(logId));
		p.setStatus(OperationStatus.VIEW);
		p.getOpenStyle().setShowType(topShow ? ShowType.MainNewTabPage : ShowType.Modal);
		view.showForm(p);
	}
}
