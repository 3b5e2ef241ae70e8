/*
 * Bill plugin for entrusted processing work orders. It defaults the bill type and a production
 * transaction type on new bills and blocks the "change" operation. It also links each tree entry
 * row to an audited process outsourcing purchase order (pm_om_purorderbill). Clicking the
 * purordertext field opens a filtered order list, the close callback writes the chosen order's
 * source fields, and propertyChanged rejects purordertext values typed in without that link.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 受托加工工单维护
 *
 */
public class EntrustedOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 初始化注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers the before-F7 hook on transactiontype and a click hook on the purordertext
        // text field, which drives beforeClick.
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("transactiontype");
        basedataEdit.addBeforeF7SelectListener(this);
        TextEdit purOrderText = (TextEdit) this.getView().getControl("purordertext");
        purOrderText.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The "isaddNew" parameter toggles: when it is "1" it is reset to "0" and the bill type is
        // left alone; otherwise it is set to "1" and billtype gets a fixed id. The transaction
        // type default runs in both cases.
        if (null != formShowParameter.getCustomParam("isaddNew") && formShowParameter.getCustomParam("isaddNew").equals("1")) {
            formShowParameter.setCustomParam("isaddNew", "0");
        } else {
            formShowParameter.setCustomParam("isaddNew", "1");
            this.getModel().setValue("billtype", "1478294224494438400");
        }
        this.setDefaultTrans();
    }

    /**
     * Picks an enabled, audited (status C) mpdm_transactproduct visible to the bill's org with
     * isfault = 1 and a fixed transaction type id, then sets it on the bill by number. Nothing
     * happens when org is empty.
     */
    private void setDefaultTrans() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", org.getLong("id")));
        qFilter.and(new QFilter("status", "=", "C"));
        //是否可用
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("1478411487646073856")));
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
                "number,name,createorg", new QFilter[]{qFilter});
        if (null != load) {
            DynamicObject trans = null;
            Long orgid = org.getLong("id");
            // Prefers the entry created by the bill's org; if none matches, the last non-null
            // entry visited stays in trans and is used anyway. An entry without createorg compares
            // as 0.
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null == trans) {
                    continue;
                }
                DynamicObject createorg = trans.getDynamicObject("createorg");
                Long createOrgid = createorg == null ? 0L : createorg.getLong("id");
                if (orgid.equals(createOrgid)) {
                    break;
                }
            }
            if (null != trans) {
                this.getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
            }
        }
    }

    /**
     * 表单F7加载
     *
     * @param arg
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
    }

    /**
     * 操作执行前校验
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // The planInvokeOrderSave option variable is set on every operation, before the change
        // check.
        operate.getOption().setVariableValue("planInvokeOrderSave", "restructInvokeOrderSave");
        // The change operation is always cancelled with a tip for this bill.
        if ("change".equals(operateKey)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("受托工单不支持变更。", "EntrustedOrderEdit_0",
                            "mmc-pom-formplugin", new Object[0])));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        // Opening the order picker needs a transaction type and a current tree entry row linked to
        // an operation (oprentryid non-null and non-zero); otherwise the click is cancelled with a
        // tip.
        if (key.equals("purordertext")) {
            Object transactiontype = this.getModel().getValue("transactiontype");
            if (transactiontype == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写生产事务类型。", "EntrustedOrderEdit_1",
                                "mmc-pom-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            Object oprentryid = this.getModel().getValue("oprentryid", rowIndex);
            if (oprentryid == null || Long.compare((Long) oprentryid, 0L) == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("选中分录行未关联工序。", "EntrustedOrderEdit_2",
                                "mmc-pom-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject transactiontypeDym = (DynamicObject) transactiontype;
            // The list opens only for transaction types flagged isinnerprocess; for other types
            // the click goes ahead without opening anything.
            if (transactiontypeDym.getBoolean("isinnerprocess")) {
                ListShowParameter showParameter = ShowFormHelper
                        .createShowListForm("pm_om_purorderbill", false);
                showParameter.setCaption(
                        ResManager.loadKDString("工序委外订单", "EntrustedOrderEdit_4",
                                "mmc-pom-formplugin", new Object[0]));
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                // 单据状态：审核
                filters.add(new QFilter("billstatus", "=", "C"));
                // 业务主键:采购订单明细工序分录来源单分录ID
                filters.add(new QFilter("billentry.srcbillentryid", "=", oprentryid));
                CloseCallBack closeCallBack = new CloseCallBack(this, "purordertext");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The "flag" page cache entry is set to "1" on every close callback, whatever the action.
        this.getPageCache().put("flag", "1");
        if ("purordertext".equals(closedCallBackEvent.getActionId())) {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            // Results go to the current row of treeentryentity, whose operation filtered the list;
            // without a selection the result is dropped.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                // Only the first returned row is used, and it is re-queried by bill id and entry
                // id to read the number and entry seq.
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();
                String selectProperties = "id,billno,billentry.seq,billentry.id";
                QFilter qf = new QFilter("id", "=", pkValue);
                qf.and(new QFilter("billentry.id", "=", entryPkValue));
                DynamicObjectCollection pmOmPurorderbill = QueryServiceHelper.query(
                        "pm_om_purorderbill", selectProperties, qf.toArray());
                if (pmOmPurorderbill == null || pmOmPurorderbill.isEmpty()) {
                    return;
                }
                DynamicObject purorderbill = pmOmPurorderbill.get(0);

                // Row-level bizsource fields get the order's id, entry id, number, seq and type;
                // the entry-level fields are set without a row index.
                this.getModel().setValue("bizsourceseq", purorderbill.get("billentry.seq"), rowIndex);
                this.getModel().setValue("bizsourcebillid", purorderbill.get("id"), rowIndex);
                this.getModel().setValue("bizsourceentryid", purorderbill.get("billentry.id"), rowIndex);
                this.getModel().setValue("bizsourcenumber", purorderbill.get("billno"), rowIndex);
                this.getModel().setValue("bizsourcebilltypee_id", "pm_om_purorderbill", rowIndex);

                this.getModel().setValue("entrybizsourcebilltypee_id", "pm_om_purorderbill");
                this.getModel().setValue("entrybizsourcenumber", purorderbill.get("billno"));
                this.getModel().setValue("entrybizsourceseq", purorderbill.get("billentry.seq"));
                // purordertext is set last, after bizsourceentryid holds the order's entry id, so
                // the propertyChanged check finds a non-zero link and keeps the number.
                this.getModel().setValue("purordertext", purorderbill.get("billno"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeArr = e.getChangeSet();
        // When the page cache holds "true" under isIgnoreChangeListener, every change is ignored.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        // 属性
        String key = e.getProperty().getName();
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // The linked fields are read and written, and a rejected value is cleared, on the row
        // reported in the change data.
        int rowIndex = changeArr[0].getRowIndex();
        if ("purordertext".equals(key)) {
            ChangeData changedata = changeArr[0];
            Object purOrderNo = changedata.getNewValue();
            Object bizsourceentryid = this.getModel().getValue("bizsourceentryid", rowIndex);
            // Clearing purordertext resets all row-level and entry-level source fields.
            if (Objects.isNull(purOrderNo) || StringUtils.isBlank(purOrderNo.toString())) {
                this.getModel().setValue("bizsourceseq", "", rowIndex);
                this.getModel().setValue("bizsourcebillid", 0, rowIndex);
                this.getModel().setValue("bizsourceentryid", 0, rowIndex);
                this.getModel().setValue("bizsourcenumber", null, rowIndex);
                this.getModel().setValue("bizsourcebilltypee", null, rowIndex);
                this.getModel().setValue("entrybizsourcebilltypee_id", null);
                this.getModel().setValue("entrybizsourcenumber", null);
                this.getModel().setValue("entrybizsourceseq", "");
            } else if ((Objects.isNull(bizsourceentryid) || Long.parseLong(bizsourceentryid.toString()) == 0)) {
                this.getModel().setValue("purordertext", null, rowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("工序委外订单请使用f7选择。", "EntrustedOrderEdit_3",
                                "mmc-pom-formplugin", new Object[0]));
            }
        }
    }
}
