/*
 * Bill-form version of the same two operations, acting only on the open bill. viewsegreslog shows
 * pom_segres_log_order logs for this bill's id. A successful newrestruct opens a progress dialog
 * whose close, under action id taskcloseback, refreshes the form and opens the returned log.
 */
package kd.mmc.pom.formplugin.segresbench;

import kd.bd.mpdm.business.helper.SegResLookLogHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;

public class OrderNewRestructureFormPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        String entityId=operate.getEntityId();
        // The current bill's id is read for every operation, and viewsegreslog passes it as a
        // one-element array.
        Long id = this.getModel().getDataEntity().getLong("id");

        switch (operateKey){
            case "viewsegreslog": //查看日志
                SegResLookLogHelper.lookTargetDownBillAndShow(this.getView(),entityId,new Long[]{id},"pom_segres_log_order");;
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        FormOperate op = (FormOperate) e.getSource();
        OperationResult result = e.getOperationResult();

        // The progress dialog opens only when the operation succeeded.
        if (result != null && result.isSuccess()){
            switch (opKey){
                case "newrestruct" : //开始重构
                    // This action id must match the one checked in closedCallBack.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback"); //动态进度
                    SegResLookLogHelper.showSyncProcess(this.getView(), op, closeCallBack);
                    break;

                default:;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if (evt.getActionId().equals("taskcloseback")){
            // Refreshes the bill before showing the log page named by the returned String id.
            this.getView().invokeOperation("refresh");

            //任务执行完毕后，弹出调度日志，独立表单，顶层展示
            String logId = (String) evt.getReturnData();

            SegResLookLogHelper.showSegResLogPage(this.getView(),logId,true);
        }
    }




}
