/*
 * Handles a bill list embedded in a workbench. Clicking a row opens that record read-only inside
 * the "flexpanelap2" container of this list's own view. When the parent view's entity is
 * "pom_segreswork", two actions open new tabs in the parent's "segmentrestruc" tab control instead
 * of using their default forms: the "new" operation and clicks on the billno hyperlink. At most
 * ten tabs can be open in that control at once. Both paths build a BillShowParameter and pass it
 * through a WorkBenchPermissionUtils call before the form is shown.
 */
package kd.mmc.pom.formplugin.segresbench;

import java.util.List;

import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class RestructurWorkPCListPlugin extends AbstractListPlugin implements ListRowClickListener {
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		// A click that leaves no current row shows nothing.
		if(currentListSelectedRow == null) {
			return;
		}
		Object primaryKey = currentListSelectedRow.getPrimaryKeyValue();
		showBill("flexpanelap2",primaryKey);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		FormOperate currentOp = (FormOperate)evt.getSource();
		String operateKey = currentOp.getOperateKey();
		IFormView parentView = getView().getParentView();
		// The redirect applies only when no earlier handler has cancelled the operation and the
		// list sits inside "pom_segreswork". Anywhere else, "new" runs normally.
		if(!evt.isCancel() &&  parentView != null && "pom_segreswork".equals(parentView.getEntityId())){
			if("new".equals(operateKey)) {
				// Cancelling stops the list from opening its own new form, so the only form opened
				// is the new tab in the parent.
				evt.setCancel(true);
				addNewShowBill();
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
		Object source = hyperLinkClickEvent.getSource();
		IFormView parentView = getView().getParentView();
		// Outside the workbench parent, every hyperlink keeps its default behaviour.
		if(parentView == null || !"pom_segreswork".equals(parentView.getEntityId())) {
			return;
		}

		if("billno".equals(fieldName)) {
			// Only the billno link is taken over. Links on other fields still run their default
			// handling.
			args.setCancel(true);
			
			if(source instanceof BillList) {
				BillList billList = (BillList)source;
				// The key comes from the list's current selected row, which is the row whose link
				// was clicked.
				Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
				ShowBillById(primaryKey);
			}
		}
	}
	
	/**
	 * 展示该条数据信息
	 * @param tabKey
	 * @param primaryKey
	 */
	private void showBill(String tabKey,Object primaryKey) {
		BillShowParameter showParameter = new BillShowParameter();
		// InContainer together with the target key places the form inside this view's control
		// named by tabKey.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(tabKey);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId("pom_restructurbill_work");
		showParameter.setDisableLayoutScheme(true);
		showParameter.setPkId(primaryKey);
		showParameter.setSendToClient(true);
		WorkBenchPermissionUtils.shipPermissionCondition(getView(), showParameter);
		getView().showForm(showParameter);
	}
	
	
	/**
	 * 新增一条信息
	 */
	private void addNewShowBill() {
		ShowBillById(null);
	}
	
	
	/**
	 * 根据id在父界面打开页签
	 * @param id
	 */
	private void ShowBillById(Object id) {
		// The parent view is not null here, because both callers return early unless a
		// "pom_segreswork" parent exists.
		IFormView parentView = this.getView().getParentView();
		Tab segmentrestruc = parentView.getControl("segmentrestruc");
		List<Control> items = segmentrestruc.getItems();
		// The count covers tabs already open in the parent. At ten or more, only the message is
		// shown and no form opens.
		if(items.size() >= 10) {
			//最多只能同时打开10个页签
			getView().showMessage(ResManager.loadKDString("最多只能同时打开10个页签。",
					"RestructurWorkPCListPlugin_0", "mmc-pom-formplugin", new Object[0]));
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey("segmentrestruc");
        showParameter.setFormId("pom_restructurbill_new");
        showParameter.setSendToClient(true);
        // A null id comes from addNewShowBill and opens an empty ADDNEW form. A non-null id opens
        // that record in VIEW.
        if (id != null) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.VIEW); // 界面状态为：查看
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW); // 界面状态为：新增
        }
        WorkBenchPermissionUtils.skipPermission(getView(),showParameter);
        getView().getParentView().showForm(showParameter);
        // The form was queued on the parent view, so the parent's pending actions are sent through
        // this view for the new tab to appear.
        getView().sendFormAction(getView().getParentView());
	}
	
}
