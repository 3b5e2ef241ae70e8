/*
 * List plugin for two operations. viewsegreslog shows pom_segres_log_order logs for the selected
 * rows. A successful newrestruct opens a progress dialog; when that dialog closes with action id
 * taskcloseback, the list refreshes and the log page named by the returned id opens. That action
 * id links afterDoOperation to closedCallBack, so both must use the same string.
 */
package kd.mmc.pom.formplugin.segresbench;

import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.SegResLookLogHelper;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class OrderNewRestructListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        String entityId=operate.getEntityId();
        ListSelectedRowCollection selects = e.getListSelectedData();

        // Runs before every operation. Each selected primary key is cast to Long, so rows must
        // carry Long keys.
        List<Long> ids = selects.stream().map(k -> (Long) k.getPrimaryKeyValue()).collect(Collectors.toList());

        switch (operateKey){
            case "viewsegreslog": //查看日志
                SegResLookLogHelper.lookTargetDownBillAndShow(this.getView(),entityId,ids.toArray(new Long[]{}),"pom_segres_log_order");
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

        // The progress dialog opens only after a successful operation.
        if (result != null && result.isSuccess()){
            switch (opKey){
                case "newrestruct" : //开始重构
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
            // Refreshes first so the list shows the job's result before the log page appears.
            this.getView().invokeOperation("refresh");

            //任务执行完毕后，弹出调度日志，独立表单，顶层展示
            String logId = (String) evt.getReturnData();

            SegResLookLogHelper.showSegResLogPage(this.getView(),logId,true);
        }
    }


}
