/*
 * Drives the filter panel of a production-order report. On new data it fills in a default
 * organization and date ranges covering the current month, keeps each start/end date pair in order
 * as fields change, and blocks the query until every required filter has a value. Clicking an
 * order-number filter opens a production-order list limited to the chosen organization, and the
 * close callback, keyed by the field name, writes the picked bill number back into that field.
 * Material pickers show only main products. Clicking an order number in the result grid opens that
 * order read-only.
 */
package kd.mmc.pom.formplugin.rpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Registers itself as click, hyperlink and F7 listener in registerListener, so each callback below
 * fires only for the controls wired there.
 */
public class MftorderReqoutRptEdit extends AbstractReportFormPlugin implements ClickListener, HyperLinkClickListener, BeforeF7SelectListener{



    /**
     * 生产组织
     */
    private static final String KEY_ORGFIELD = "orgfield";
    /**
     * 开始计划开工时间
     */
    private static final String KEY_PLANBEGINTIMESTART = "planbegintimestart";
    /**
     * 结束计划开工时间
     */
    private static final String KEY_PLANBEGINTIMEEND = "planbegintimeend";
    /**
     * 开始计划完工时间
     */
    private static final String KEY_PLANENDTIMESTART = "planendtimestart";
    /**
     * 结束计划完工时间
     */
    private static final String KEY_PLANENDTIMEEND = "planendtimeend";
    /**
     * 开始生产订单
     */
    private static final String KEY_ORDERNOSTART = "ordernostart";
    /**
     * 结束生产订单
     */
    private static final String KEY_ORDERNOEND = "ordernoend";
    /**
     * 开始物料
     */
    private static final String KEY_PRODUCTIDSTART = "productidstart";
    /**
     * 结束物料
     */
    private static final String KEY_PRODUCTIDEND = "productidend";
    /** 单据状态*/
    private static final String KEY_BILLSTATUSFIELD="billstatusfield";
    /** 业务状态*/
    private static final String KEY_BIZSTATUSFIELD="bizstatusfield";
    /** 排程状态*/
    private static final String KEY_PLANSTATUSFIELD="planstatusfield";
    /** 派工状态*/
    private static final String KEY_TASKSTATUSFIELD="taskstatusfield";
    /** 领料状态*/
    private static final String KEY_PICKSTATUSFIELD="pickstatusfield";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default organization is looked up from the app id and this form's entity name; what
        // it returns is decided by ReportUtils.
        this.getModel().setItemValueByID(KEY_ORGFIELD,ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(),this.getModel().getDataEntityType().getName()));

        // Both start fields get the first day of the current month at midnight; for example, any
        // time on the 17th gives day 1 at 00:00:00.
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.set(Calendar.DATE,1);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        this.getModel().setValue(KEY_PLANBEGINTIMESTART,c.getTime());
        this.getModel().setValue(KEY_PLANENDTIMESTART,c.getTime());

        // Both end fields get the last day of the current month at 23:59:59. getActualMaximum
        // gives 28, 29, 30 or 31, so short months and leap years land on their real last day.
        Calendar d = Calendar.getInstance();
        d.setTime(TimeServiceHelper.now());
        d.set(Calendar.DATE,d.getActualMaximum(Calendar.DATE));
        d.set(Calendar.HOUR_OF_DAY,23);
        d.set(Calendar.MINUTE,59);
        d.set(Calendar.SECOND,59);
        d.set(Calendar.MILLISECOND,59);
        this.getModel().setValue(KEY_PLANBEGINTIMEEND,d.getTime());
        this.getModel().setValue(KEY_PLANENDTIMEEND,d.getTime());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The order-number filters open their list on a click, not through an F7 picker, so they
        // need click listeners.
        this.addClickListeners(new String[]{KEY_ORDERNOSTART});
        this.addClickListeners(new String[]{KEY_ORDERNOEND});
        BasedataEdit material= this.getView().getControl(KEY_PRODUCTIDSTART);
        material.addBeforeF7SelectListener(this);
        BasedataEdit materialend= this.getView().getControl(KEY_PRODUCTIDEND);
        materialend.addBeforeF7SelectListener(this);
        // reportlistap is the result grid; its hyperlink clicks go to hyperLinkClick.
        ReportList reportlist= this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes this form's id to the query side under the custom key reportentity.
        queryParam.getCustomParam().put("reportentity",this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each of the four date bounds to its own handler, which keeps that start/end pair
        // ordered; other fields are ignored here.
        String key = e.getProperty().getName();
        // 字段值变化事件 - 计划开工日期 开始
        if (KEY_PLANBEGINTIMESTART.equals(key)) {
            this.startPlanBeginTimeChanged();
            // 字段值变化事件 - 计划开工日期 结束
        } else if (KEY_PLANBEGINTIMEEND.equals(key)) {
            this.endPlanBeginTimeChanged();
            // 字段值变化事件 - 计划完工日期 开始
        } else if (KEY_PLANENDTIMESTART.equals(key)) {
            this.startPlanEndTimeChanged();
            // 字段值变化事件 - 计划完工日期 结束
        } else if (KEY_PLANENDTIMEEND.equals(key)) {
            this.endPlanEndTimeChanged();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model=this.getModel();
        DynamicObject org=(DynamicObject) model.getValue(KEY_ORGFIELD);
        Object planBeginStart=model.getValue(KEY_PLANBEGINTIMESTART);
        Object planBeginEnd=model.getValue(KEY_PLANBEGINTIMEEND);
        Object planEndtimeStart=model.getValue(KEY_PLANENDTIMESTART);
        Object planEndtimeEnd=model.getValue(KEY_PLANENDTIMEEND);
        String billStatus=(String)model.getValue(KEY_BILLSTATUSFIELD);
        String bizStatus = (String) model.getValue(KEY_BIZSTATUSFIELD);
        String planStatus = (String) model.getValue(KEY_PLANSTATUSFIELD);
        String taskStatus = (String) model.getValue(KEY_TASKSTATUSFIELD);
        String pickStatus = (String) model.getValue(KEY_PICKSTATUSFIELD);
        if (org ==null || planBeginStart==null || planBeginEnd==null || planEndtimeStart==null
            || planEndtimeEnd==null || StringUtils.isEmpty(billStatus) ||
                StringUtils.isEmpty(bizStatus) || StringUtils.isEmpty(planStatus) || StringUtils.isEmpty(taskStatus) || StringUtils.isEmpty(pickStatus) ){
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项。","MftorderReqoutRptEdit_0", "mmc-pom-formplugin", new Object[0]));;
            // Returning false stops the query before the base class runs its own checks.
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        // Both order-number fields share this handler. The order list can only be filtered once an
        // organization is chosen, so without one the user just gets a tip.
        final Control sourceField = (Control) evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), KEY_ORDERNOSTART)
                || StringUtils.equals(sourceField.getKey(), KEY_ORDERNOEND)){
                IDataModel model=this.getModel();
                DynamicObject org=(DynamicObject) model.getValue(KEY_ORGFIELD);
                if(org==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。","MftorderReqoutRptEdit_1", "mmc-pom-formplugin", new Object[0]));;
            }else {
                    // The field key is passed on so the close callback knows which field to fill.
                    this.showBillList(sourceField.getKey());

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id equals the clicked field's key, because showBillList built the
        // CloseCallBack with it; so the picked bill number lands in the same start or end field.
        final String key = e.getActionId();

        // Return data is null when the list is closed without a selection, and then nothing is
        // written.
        if (e.getReturnData() != null){
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            // Only the first selected row is read.
            Object billno = rows.get(0).getBillNo();
            if (StringUtils.equals(key, KEY_ORDERNOSTART) || StringUtils.equals(key, KEY_ORDERNOEND)){
                this.getModel().setValue(key, billno);
            }
        }

    }

    private void showBillList(final String key) {
        // For any key other than the two order-number fields the entity stays null and no list
        // opens.
        String entityNumber = null;
        if (StringUtils.equals(key, KEY_ORDERNOSTART) || StringUtils.equals(key, KEY_ORDERNOEND)){
            entityNumber = "pom_mftorder";
        }
        if (!StringUtils.isEmpty(entityNumber)){
            // Limits the list to orders of the chosen organization.
            final List<QFilter> filters= getOrderFilter();//生成单据过滤条件
            final ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber,false);
            showParameter.getListFilterParameter().setQFilters(filters);
            final CloseCallBack closeCallBack = new CloseCallBack(this,key);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    /**
     * Precondition: the organization is set, which click checks before it reaches showBillList.
     */
    private List<QFilter> getOrderFilter() {
        final DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORGFIELD);
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org.id", "=", org.getPkValue()));//生产组织
        return filters;
    }

    /**
     * When the end is moved before the start, the start is pulled back to the end; for example,
     * start on the 20th and end set to the 10th leaves both on the 10th. If either side is empty,
     * nothing changes.
     */
    private void endPlanEndTimeChanged() {
        Date startPeriod = (Date) getModel().getValue(KEY_PLANENDTIMESTART);
        Date endPeriod = (Date) getModel().getValue(KEY_PLANENDTIMEEND);
        if (startPeriod != null && endPeriod != null && startPeriod.compareTo(endPeriod) > 0) {
            // If this write raises its own change event, the pair is now equal, so the check there
            // does nothing further.
            this.getModel().setValue(KEY_PLANENDTIMESTART, endPeriod);
        }
    }

    /**
     * When the start is moved past the end, the end is pushed forward to match the start.
     */
    private void startPlanEndTimeChanged() {
        Date startPeriod = (Date) getModel().getValue(KEY_PLANENDTIMESTART);
        Date endPeriod = (Date) getModel().getValue(KEY_PLANENDTIMEEND);
        if (startPeriod != null && endPeriod != null && startPeriod.compareTo(endPeriod) > 0) {
            this.getModel().setValue(KEY_PLANENDTIMEEND, startPeriod);
        }
    }

    /**
     * Same rule for the planned-start pair: an end set earlier than the start drags the start back
     * to it.
     */
    private void endPlanBeginTimeChanged() {
        Date startPeriod = (Date) this.getModel().getValue(KEY_PLANBEGINTIMESTART);
        Date endPeriod = (Date) this.getModel().getValue(KEY_PLANBEGINTIMEEND);
        if (startPeriod != null && endPeriod != null && startPeriod.compareTo(endPeriod) > 0) {
            this.getModel().setValue(KEY_PLANBEGINTIMESTART, endPeriod);
        }
    }

    /**
     * A start set later than the end pushes the end forward to equal it.
     */
    private void startPlanBeginTimeChanged() {
        Date startPeriod = (Date) this.getModel().getValue(KEY_PLANBEGINTIMESTART);
        Date endPeriod = (Date) this.getModel().getValue(KEY_PLANBEGINTIMEEND);
        if (startPeriod != null && endPeriod != null && startPeriod.compareTo(endPeriod) > 0) {
            this.getModel().setValue(KEY_PLANBEGINTIMEEND, startPeriod);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Row data is read for any clicked column, but only the orderno column opens anything.
        String key =e.getFieldName();
        ReportList reportList=(ReportList)e.getSource();
        IReportListModel reportModel=reportList.getReportModel();
        int rowIndex = e.getRowIndex();
        DynamicObject rowData=reportModel.getRowData(rowIndex);
        if("orderno".equals(key)){
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pom_mftorder");
            // The row's orderid supplies the primary key of the order shown, in view mode in a new
            // main tab.
            showParameter.setPkId(rowData.get("orderid"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Both material pickers get the condition ismainproduct = "1", added to the picker's
        // existing filters rather than replacing them.
        if (StringUtils.equals("productidstart",fieldKey) || StringUtils.equals("productidend",fieldKey)){
            final ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qFilter1 = new QFilter("ismainproduct","=","1");
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        }
    }
}
