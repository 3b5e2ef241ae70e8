/*
 * Runs the start and stop of a plan calculation for a chosen organization and plan program. When a
 * new record is created, a default organization is picked from the ones the user holds permission
 * for. The plan program picker only lists programs created by that organization. Starting the
 * calculation first checks the organization and the plan. It then checks each demand-organization
 * row to see whether the plan date plus the outlook passes that organization's calendar maximum;
 * if so, the run is cancelled and the user is asked to confirm. Saying yes sets the
 * "exec_callback" custom parameter and reruns the operation, which then skips these checks; a
 * returned "caculateLogId" opens the log bill.
 */
package kd.mmc.pom.formplugin.allocationplan;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class IssuePlanCalcPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ALLOWDATE = "isallowdateinpast";
    /**
     * Form id passed to the permission lookup when choosing the default organization.
     */
    private final static String MRP_ISSPL = "pom_issueplancalc";
    private final static String ORG = "org";
    private final static String PLANPROGRAM = "plangram";
    private final static String ID = "id";
    private final static String START_CAL = "startcaculate";
    private final static String STOP_CAL = "stop";
    private final static String MRP_CACULATE_LOG = "mrp_caculate_log";
    private final static String FLEX_CACULATE_LOG = "flex_caculate_log";
    private final static String NUMBER = "number";
    private final static String PLANGRAM_OPR = "plangram_opr";
    private final static String ISMPS = "ismps";
    private final static String ISMRP = "ismrp";
    private final static String ISREORDERPOINT = "isreorderpoint";
    private final static String PLANDATE = "plandate";
    private final static String CREATER = "creater";
    private final static String PLANTYPE = "plantype";
    private final static String CONFIRM_EXEC = "confirm_exec";
    private final static String CACULATELOG_CACHE = "caculateLog_cache";

    /**
     * 界面创建时给对应主组织赋默认值
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Gets the organizations where the current user holds the given permission item on this
        // form, within the "mrp" app.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), BizAppServiceHelp.getAppIdByAppNumber("mrp"), MRP_ISSPL, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        // An empty list counts as unrestricted only when hasAllOrgPerm is true; then the current
        // organization is used, otherwise the field stays empty.
        if (orgIds.isEmpty()) {
            if (result.hasAllOrgPerm()) {
                getModel().setValue(ORG, RequestContext.get().getOrgId());
            }
        } else {
            long orgid = RequestContext.get().getOrgId();
            // The current organization wins when permitted; otherwise the first permitted one is
            // taken, e.g. permitted [5, 9] with current 7 sets 5.
            if (orgIds.contains(orgid)) {
                getModel().setValue(ORG, RequestContext.get().getOrgId());
            } else {
                getModel().setValue(ORG, orgIds.get(0));
            }
        }
    }


    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes the plan program picker through beforeF7Select below,
        // which matches the same "plangram" key.
        BasedataEdit planprogram = (BasedataEdit) this.getView().getControl("plangram");
        planprogram.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 设置当前组织和启用状态的过滤条件。
        Control con = (Control) e.getSource();
        String key = con.getKey();
        if ("plangram".equals(key)) {
            Long orgId = this.checkOrgIsNull();
            // checkOrgIsNull returns -1 as its no-organization marker, after it has already shown
            // an error, so the picker is simply cancelled.
            if (orgId != -1L) {
                QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                // Appended to the list's existing filters: creating organization, status "C" and
                // enable "1".
                param.getListFilterParameter().getQFilters().add(orgFilter);
                param.getListFilterParameter().getQFilters().add(statusFilter);
                param.getListFilterParameter().getQFilters().add(enableFilter);
            } else {
                e.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        if (key.equals(START_CAL)) {
            // This parameter is only set to "true" by confirmCallBack, after the user has accepted
            // the calendar warning. The flag is then handed to the operation and the checks are
            // not repeated.
            String callback = (String) getView().getFormShowParameter().getCustomParam("exec_callback");
            if (Boolean.parseBoolean(callback)) {
                op.getOption().setVariableValue("exec_callback", callback);
                return;
            }
            beforeCalculate(e);
        } else if (key.equals(STOP_CAL)) {
            // Stopping is done from here, before the stop operation itself runs, and the operation
            // is not cancelled.
            doStopCalculat();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // The log id is only present if the operation put it on the option; when it is missing, no
        // log opens.
        if (op.getOption().containsVariable("caculateLogId")) {
            Long id = Long.parseLong(op.getOption().getVariableValue("caculateLogId"));
            showLogForm(id);
        }
    }

    /**
     * 停止计算
     */
    private void doStopCalculat() {
        // The page cache holds the page id of an open log view under this key; if no view is
        // found, nothing happens and no message is shown.
        String logFSPPageID = this.getPageCache().get(FLEX_CACULATE_LOG);
        IFormView pageView = this.getView().getView(logFSPPageID);
        if (pageView != null) {
            OperationResult result = pageView.invokeOperation(STOP_CAL);
            // A null or failed result with no error details shows nothing; otherwise each message
            // is joined with "\n\r" into a single dialog.
            if (result != null && result.isSuccess()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("终止成功。", "IssuePlanCalcPlugin_0", "mmc-pom-formplugin", new Object[0]));
            } else {
                if (result != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
                    StringBuilder error = new StringBuilder();
                    for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                        error.append(info.getMessage()).append("\n\r");
                    }
                    this.getView().showMessage(
                            ResManager.loadKDString("终止失败。", "IssuePlanCalcPlugin_1", "mmc-pom-formplugin", new Object[0]),
                            error.toString(), MessageTypes.Default);

                }


            }
        }
    }

    /**
     * 运算前校验组织，未录入组织时取消运算
     */
    private void beforeCalculate(BeforeDoOperationEventArgs e) {
        // getOrgId returns the organization object itself; a missing one cancels the operation
        // without a message here.
        DynamicObject org = this.getOrgId();
        if (org != null) {
            this.checkPlanProgram(e);
        } else {
            e.setCancel(true);
        }

    }

    /**
     * 校验计划方案，未录入时提示并取消运算
     */
    private void checkPlanProgram(BeforeDoOperationEventArgs e) {
        DynamicObject plangram = this.getModelPlan();
        if (plangram != null) {
            this.checkPlanCalendar(plangram, e);

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入“计划方案”。", "IssuePlanCalcPlugin_3",
                    "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Both the Yes answer and this form's own callback id are needed, so other confirm dialogs
        // do not restart the calculation.
        if (e.getResult() == MessageBoxResult.Yes && CONFIRM_EXEC.equals(e.getCallBackId())) {
            this.getView().getFormShowParameter().setCustomParam("exec_callback", "true");
            // Reruns the start operation, which beforeDoOperation now sees as confirmed through
            // the custom parameter.
            getView().invokeOperation(START_CAL);
        }
    }

    /**
     * 获取计划方案信息
     */
    protected DynamicObject getModelPlan() {
        return (DynamicObject) this.getModel().getValue(PLANPROGRAM);
    }

    /**
     * 校验计算结束日期是否超出需求组织计划日历的最大日期，超出时取消运算并请求确认
     */
    private void checkPlanCalendar(DynamicObject plangram, BeforeDoOperationEventArgs e) {
        // Outlook days and demand-organization rows are read from the record loaded by id, not
        // from the field value.
        DynamicObject plan = getRealPlan(plangram);
        int planOutLook = plan.getInt("planoutlook");
        DynamicObjectCollection orgcoll = plan.getDynamicObjectCollection("orgentryentity");
        Iterator<DynamicObject> its = orgcoll.iterator();
        while (its.hasNext()) {
            DynamicObject dyn = its.next();
            // Rows without a demand organization, or whose calendar is empty, take no part in the
            // check.
            if (dyn.getDynamicObject("entrydemandorg") == null) {
                continue;
            }
            String orgid = dyn.getDynamicObject("entrydemandorg").getString("id");
            OrgCalendarUtil cUtil = new OrgCalendarUtil(orgid);
            if (cUtil.isEmpty()) {
                continue;
            }

            // Example: plan date 1 March with outlook 30 gives 31 March; if that organization's
            // calendar maximum is 20 March, the run is cancelled and confirmation is requested.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) this.getModel().getValue("plandate"));
            calendar.add(Calendar.DATE, planOutLook);
            if (calendar.getTime().after(cUtil.getMaxDate().getDate().getTime())) {
                e.setCancel(true);
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_EXEC, this);
                String strs = String.format(ResManager.loadKDString(
                        "组织（%s）的计算结束日期大于计划日历最大日期，是否继续进行运算？如选择是，计算结束日期取计划日历的最大日期。",
                        "IssuePlanCalcPlugin_4", "mmc-pom-formplugin", new Object[0]),
                        dyn.getDynamicObject("entrydemandorg").getString("name"));
                confirmCallBack.setView(this.getView());
                this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBack);
                // Only the first organization that exceeds its calendar prompts, so the user sees
                // one dialog per attempt.
                break;
            }
        }

    }

    /**
     * Loads the plan by id from the entity named by getPlanType, which subclasses can override.
     */
    protected DynamicObject getRealPlan(DynamicObject plangram) {
        QFilter filter = new QFilter(ID, "=", plangram.getLong(ID));
        return ORM.create().queryOne(getPlanType(), new QFilter[]{filter});
    }

    protected String getPlanType() {
        return "pom_planprogram";
    }

    /**
     * 获取当前主组织信息
     */
    protected DynamicObject getOrgId() {
        return (DynamicObject) this.getModel().getValue(ORG);
    }

    /**
     * 显示计算日志
     */
    private void showLogForm(long id) {
        // Opens the log bill in edit status in a new main tab, passing the id both as the primary
        // key and as a custom parameter; its page id is kept for stop and its closing closes this form.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(MRP_CACULATE_LOG);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(ID, id);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, FLEX_CACULATE_LOG));
        this.getView().showForm(formShowParameter);
        this.getPageCache().put(FLEX_CACULATE_LOG, formShowParameter.getPageId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // When a child form opened with this action id closes, this form closes as well; the id is
        // compared ignoring case.
        if (StringUtils.equalsIgnoreCase(e.getActionId(), FLEX_CACULATE_LOG)) {
            this.getView().close();
        }
    }

    /**
     * 检查组织是否为空;
     */
    private Long checkOrgIsNull() {
        // Returns the organization id, or -1 after showing an error when none is entered.
        if (this.getModel().getValue(ORG) != null) {
            DynamicObject org = this.getOrgId();
            return org.getLong(ID);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入“计划组织”。", "IssuePlanCalcPlugin_7", "mmc-pom-formplugin", new Object[0]));
            return -1L;
        }
    }
}
