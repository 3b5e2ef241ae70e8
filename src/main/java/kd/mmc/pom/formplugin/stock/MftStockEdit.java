/*
 * Drives a stock-preparation bill whose "stockentry" grid is paired with header fields, with names
 * ending in "field", that mirror the selected row. Row clicks and several after-operation hooks
 * call showEntryDetial. It copies the row's manftechentryid into "manftechentryfield" and enables
 * that field only for a draft bill on a non-jump-level row. Editing the process-sequence or
 * operation-number header field looks up a pom_manftech_f7 record scoped to the order entry.
 * Changing "manftechentryfield" writes that record's operation details to both the selected row
 * and the header fields. Selection dialogs for WBS and manufacturing technique get filters, by
 * project and by order entry. When the entity is "pom_xmftstock", the technique lookups, the
 * write-back and the technique dialog filter are skipped.
 */
package kd.mmc.pom.formplugin.stock;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description 工单备料设置
 */
public class MftStockEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * Used only to log a failed WBS service call.
     */
    private static Log logger = LogFactory.getLog(MftStockEdit.class);
    /**
     * Keys of basedata controls that registerListener hooks up to beforeF7Select, which then
     * dispatches on the control key.
     */
    private static final String[] beforeF7SelectControls = new String[]{"entrywbs","manftechentryfield"};

    /**
     * Controls that setControlState enables or disables as a group.
     */
    private static final String[] enableF7s = new String[]{"manftechentryfield"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //备料分录行点击事件监听
        EntryGrid entryGrid = getView().getControl("stockentry");
        // Lets entryRowClick refresh the header detail whenever a stock row is clicked.
        entryGrid.addRowClickListener(this);
        for (String control : beforeF7SelectControls) {
            BasedataEdit cont = getView().getControl(control);
            // Keys missing from the current form are skipped instead of failing.
            if (!Objects.isNull(cont)) {
                cont.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 删除行：成功后刷新分录
     */
    private void deleteLineOp() {
        EntryGrid entryGrid = getView().getControl("stockentry");
        // 判断选中行是否为[]，如果为[]，则直接清空后边的数据
        if (entryGrid.getSelectRows().length == 0) {
            showEntryDetial(null);
            return;
        }
        // With several rows selected, only the first selected index is shown.
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = getModel().getEntryRowEntity("stockentry", rowIndex);
        showEntryDetial(entry);
    }

    /***
     * 新增行：成功后刷新分录
     */
    private void newEntryOp() {
        EntryGrid entryGrid = getView().getControl("stockentry");
        // Same rule as after deletion: no selection clears the detail, otherwise the first
        // selected row is shown.
        if (entryGrid.getSelectRows().length == 0) {
            showEntryDetial(null);
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = getModel().getEntryRowEntity("stockentry", rowIndex);
        showEntryDetial(entry);
    }

    /**
     * 提交：成功后刷新分录【灰色】
     */
    private void submitOp(){
        // 提交成功后，刷新分录
        int rowIndex = getModel().getEntryCurrentRowIndex("stockentry");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("stockentry", rowIndex);
        showEntryDetial(entryRowEntity);
        getView().updateView();
    }

    /**
     * 撤销/反审核：成功后刷新分录【可编辑】
     */
    private void unSubmitOrUnauditOp(){
        // When nothing is selected this index is -1, and showEntryDetial's own -1 check then takes
        // the disabled, cleared branch.
        int selectEntryRowIndex = getSelectEntryRowIndex();
        DynamicObject entryentity = getModel().getEntryRowEntity("stockentry", selectEntryRowIndex);
        showEntryDetial(entryentity);
    }

    /***
     * 绘制：成功后刷新分录
     */
    private void drawOp(){
        EntryGrid entryGrid = getView().getControl("stockentry");
        if (entryGrid.getSelectRows().length == 0) {
            showEntryDetial(null);
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = getModel().getEntryRowEntity("stockentry", rowIndex);
        showEntryDetial(entry);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        String operateKey = e.getOperateKey();
        // Any operate key not listed leaves the detail as it is.
        switch (operateKey){
            case "deleteentry" :
                deleteLineOp();
                break;
            case "newentry" :
                newEntryOp();
                break;
            case "submit" :
                submitOp();
                break;
            case "unsubmit" :
            case "unaudit":
                unSubmitOrUnauditOp();
                break;
            case "draw" :
                drawOp();
                break;
            case "previousentry" :
            case "nextentry" :
                // The no-argument overload refreshes only when a row is selected. Otherwise the
                // current detail stays as it was, unlike the other cases, which clear it.
                showEntryDetial();
                break;
            default:
                break;
        }
    }
    /**
     * 绑定完成时触发
     *
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After each data bind the technique field starts disabled until a row selection enables
        // it.
        setControlState(false);
    }

    private void setControlState(Boolean flag) {
        this.getView().setEnable(flag, enableF7s);
    }

    /**
     * 字段属性值更改的时候触发本方法
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The project/WBS sync below reads only the first change. The loop further down handles
        // every change.
        ChangeData cd = e.getChangeSet()[0]; //更改的数据对象
        int rowIndex = cd.getRowIndex();
        // 变更后的值
        Object newValue = cd.getNewValue();
        // 修改项目，要判断项目与WBS是否匹配
        if ("entrybdproject".equals(propertyName) && getModel().getValue("entrywbs", rowIndex) != null) {
            DynamicObject entryWbs = (DynamicObject) getModel().getValue("entrywbs", rowIndex);
            if (newValue == null || !StringUtils.equals(((DynamicObject) newValue).getString("number"), entryWbs.getString("project.number"))) {
                // 项目与WBS不匹配，清空WBS
                getModel().setValue("entrywbs", null, rowIndex);
            }
        }
        // 修改WBS，自动带出所属项目
        if ("entrywbs".equals(propertyName) && newValue != null && !"0".equals(newValue.toString())) {
            DynamicObject paWbs = (DynamicObject) newValue;
            // The project comes from the WBS itself, so if this raises a project change the
            // numbers match and the WBS is kept.
            getModel().setValue("entrybdproject", paWbs.get("project"), rowIndex);
        }
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            switch (propertyName) {
                case "manftechentryfield":
                    manfetchFieldChange(changeData);
                    break;
                case "processseqfield":
                    processFieldChange(changeData);
                    break;
                case "oprnofield":
                    oprnoFieldChange(changeData);
                    break;
                case "oprno":
                    //主界面字段映射给动态属性的
                    getModel().setValue("oprnofield",changeData.getNewValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     *  缺料工单备料修改工序号后触发,工序变更后
     * @param changeData 工序
     */
    private void oprnoFieldChange(ChangeData changeData) {
        //如果父级实体为缺料工单备料,则直接返回  对于直接修改工序号的父级是工序变更直接用字段映射即可
        if (Objects.equals("pom_xmftstock",getModel().getDataEntityType().getName()) || "true".equals(getPageCache().get("isIgnoreChangeMftstock"))){
            // Technique lookups by operation number are skipped for "pom_xmftstock" and while a
            // clicked row is shown.
            return;
        }
        //获取变更后的工序号
        String newValue = (String) changeData.getNewValue();
        // Both the new operation number and the header process sequence must be non-empty.
        // Otherwise nothing is looked up and the technique field keeps its old value.
        String processseq = (String) getModel().getValue("processseqfield");
        // 按流程分录和工序号等值过滤，找到制造工艺并展示
        if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(processseq)) {

            // For example, process sequence "S1" and operation "0010" match records with oprparent
            // "S1" and oprno "0010". The order-entry condition is added in
            // findByOprnoAndProcessSeq.
            QFilter oprparentFiliter = new QFilter("oprparent", "=", processseq);
            oprparentFiliter.and(new QFilter("oprno", "=", newValue));

            DynamicObject manfetch = findByOprnoAndProcessSeq(oprparentFiliter);
            getModel().setValue("manftechentryfield", manfetch);
        }
    }

    /**
     * 缺料工单备料修改流程分录后触发,工序变更后
     * @param changeData 流程分录
     */
    private void processFieldChange(ChangeData changeData) {
        //如果父级实体为缺料工单备料,则直接返回  对于直接修改工序的父级是工序变更直接用字段映射即可
        if (Objects.equals("pom_xmftstock",getModel().getDataEntityType().getName()) || "true".equals(getPageCache().get("isIgnoreChangeMftstock"))){
            return;
        }
        //获取变更后的流程分录
        String newValue = (String) changeData.getNewValue();
        // This is the mirror of oprnoFieldChange: the new value here is the process sequence, and
        // the operation number is read from the header.
        String oprno = (String) getModel().getValue("oprnofield");
        if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(oprno)) {
            QFilter oprparentFiliter = new QFilter("oprparent", "=", newValue);
            oprparentFiliter.and(new QFilter("oprno", "=", oprno));

            DynamicObject manfetch = findByOprnoAndProcessSeq(oprparentFiliter);
            getModel().setValue("manftechentryfield", manfetch);
        }
    }

    /**
     *  根据工序号和流程分录，按当前工单分录查找制造工艺
     * @param qFilter 工序号和流程分录过滤条件
     * @return 制造工艺，工单分录为空时返回null
     */
    private DynamicObject findByOprnoAndProcessSeq(QFilter qFilter) {
        // Without an order entry it returns null, and the caller then sets the technique field to
        // null.
        Object value = getModel().getValue("orderentryid");
        if (Objects.isNull(value)){
            return null;
        }
        // Adds the condition to the caller's QFilter object in place.
        qFilter.and(new QFilter("entrymftentryseq", "=", getPkValue(value)));
        return BusinessDataServiceHelper.loadSingle("pom_manftech_f7", qFilter.toArray());
    }

    /**
     * 缺料工单备料改变后触发,分录工序变更后
     * @param changeData 工序
     */
    private void manfetchFieldChange(ChangeData changeData) {
        //如果父级实体为缺料工单备料,则直接返回  对于直接修改工序号的父级是工序变更直接用字段映射即可
        if (Objects.equals("pom_xmftstock",getModel().getDataEntityType().getName())){
            return;
        }
        // While showEntryDetial shows a clicked row, only the header copies follow its technique;
        // the row itself is not written.
        boolean showRow = "true".equals(getPageCache().get("isIgnoreChangeMftstock"));
        // Holds at most one id, taken from the new value.
        Set<Object> ids = new HashSet<>(16);
        Object newValue = changeData.getNewValue();
        if(!Objects.isNull(newValue)){
            ids.add(getPkValue(newValue));
        }
        DynamicObject dynamicObject =null;
        // The record is loaded before the row check, but if no row is selected the method returns
        // without writing anything.
        int rowIndex = getSelectEntryRowIndex();
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            dynamicObject = BusinessDataServiceHelper.loadSingle("pom_manftech_f7", qFilter.toArray());
        }
        // 未选中分录行时不处理
        if (rowIndex <= -1) {
            return;
        }
        //1. 设置制造工艺字段值
        if (!showRow) {
            getModel().setValue("manftechentryid",newValue,rowIndex);
        }
        // 2. 为空时全部清空
        if (Objects.isNull(dynamicObject)) {
            // With no record found, the operation fields on the row are nulled and the matching
            // header mirror fields are cleared too; a shown row clears all header copies.
            if (!showRow) {
                getModel().setValue("workprocedureid",null,rowIndex);
                getModel().setValue("operationdesc",null,rowIndex);
                getModel().setValue("oprworkcenter",null,rowIndex);
                getModel().setValue("workstation",null,rowIndex);
                getModel().setValue("machiningtype",null,rowIndex);
                getModel().setValue("outsupplier",null,rowIndex);
            } else {
                getModel().setValue("processseqfield",null);
                getModel().setValue("oprnofield",null);
            }
            getModel().setValue("workprocedurefield",null);
            getModel().setValue("operationdescfield",null);
            getModel().setValue("oprworkcenterfield",null);
            getModel().setValue("outsupplyfield",null);
            getModel().setValue("machiningtypefield",null);
            getModel().setValue("workstationfield",null);
        }else{
            // Each record value goes to the row column first and then to its header mirror, so
            // both views show the same technique.
            if (!showRow) {
                getModel().setValue("processseq",dynamicObject.get("oprparent"),rowIndex);
                getModel().setValue("oprno",dynamicObject.get("oprno"),rowIndex);
                getModel().setValue("workprocedureid",dynamicObject.get("oproperation"),rowIndex);
                getModel().setValue("operationdesc",dynamicObject.get("oprdescription"),rowIndex);
                getModel().setValue("oprworkcenter",dynamicObject.get("oprworkcenter"),rowIndex);
                getModel().setValue("workstation",dynamicObject.get("workstation"),rowIndex);
                getModel().setValue("machiningtype",dynamicObject.get("machiningtype"),rowIndex);
                getModel().setValue("outsupplier",dynamicObject.get("supplier"),rowIndex);
            }

            getModel().setValue("processseqfield",dynamicObject.get("oprparent"));
            getModel().setValue("oprnofield",dynamicObject.get("oprno"));
            getModel().setValue("workprocedurefield",dynamicObject.get("oproperation"));
            getModel().setValue("operationdescfield",dynamicObject.get("oprdescription"));
            getModel().setValue("oprworkcenterfield",dynamicObject.get("oprworkcenter"));
            getModel().setValue("outsupplyfield",dynamicObject.get("supplier"));
            getModel().setValue("machiningtypefield",dynamicObject.get("machiningtype"));
            getModel().setValue("workstationfield",dynamicObject.get("workstation"));
        }
    }

    /**
     * 根据原值获取主键
     *
     * @param newValue 原值（主键或动态对象）
     * @return 主键
     */
    private Object getPkValue(Object newValue) {
        // Accepts either a loaded object or a bare primary key and returns the key. Any other
        // value passes through unchanged.
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return newValue;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Dispatches on the key of the control that is opening its selection dialog.
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        switch (source) {
            case "entrywbs":
                wbsBeforeF7Select(evt);
                break;
            case "manftechentryfield":
                manftechentryidBeforeF7Select(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 缺料工单备料 修改 分录上的  制造工艺时 分录调用
     */
    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        int row = getSelectEntryRowIndex();
        //从缺料工单备料点击或未选中分录时,不过滤
        if (Objects.equals("pom_xmftstock",getModel().getDataEntityType().getName()) || row<0){
            return;
        }
        Object orderno = model.getValue("orderno");
        //工单分录行
        Object orderentryseq = model.getValue("orderentryid");
        if (Objects.isNull(orderentryseq) || Objects.isNull(orderno)) {
            // For example, with row index 2 selected the message names row 3 (row+1), and
            // cancelling keeps the dialog closed.
            String errorMess = String.format(ResManager.loadKDString(
                    "第%1$d行分录，请先录入工单信息。","MftStockEdit_0","mmc-pom-formplugin",new Object[0]),row+1
            );
            this.getView().showTipNotification(errorMess);
            e.setCancel(true);
            return ;
        }
        DynamicObject orderentryid = (DynamicObject)model.getValue("orderentryid");
        // Only technique records of this order entry with oprinvalid false can be chosen.
        QFilter qFilter = new QFilter("entrymftentryseq", "=", orderentryid.getPkValue());
        qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 按分录项目过滤可选的WBS
     *
     * @param e 前端F7界面事件
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        // Uses the model's current row, not the grid selection.
        int index = model.getEntryCurrentRowIndex("stockentry");
        DynamicObject entryRow = model.getEntryRowEntity("stockentry",index);
        DynamicObject bdProject = entryRow.getDynamicObject("entrybdproject");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no project on the row the WBS list is left unfiltered. Single selection applies
        // either way.
        if (bdProject != null) {
            String projectNumber = bdProject.getString("number");// 项目编码
            ArrayList<Long> idList = new ArrayList<>();
            try {
                // The service is queried by project number, with the other four arguments null.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "bd","bd",
                        "BdWbsService","queryBdWbs",
                        new Object[]{projectNumber, null, null, null, null});
                Boolean isSuccess = (Boolean) resultMap.get("success");
                // On a false result the service's errorMsg is shown and no ids are collected.
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        // Entries without a wbsId are skipped.
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                String message = ResManager.loadKDString(
                        "wbs服务调用失败。","MftStockEdit_1","mmc-pom-formplugin",new Object[0]
                );
                logger.error(message, exception);
                getView().showErrorNotification(message);
            }
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setMultiSelect(false);
    }

    /**
     * 行点击事件
     * @param evt RowClickEvent对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            // The detail is refreshed before the null checks, so an empty selection still clears
            // it.
            DynamicObject entryentity = getModel().getEntryRowEntity("stockentry",getSelectEntryRowIndex());
            showEntryDetial(entryentity);
            if (entryentity == null) {
                return;
            }
            DynamicObject material = entryentity.getDynamicObject("materialid");
            if (material == null) {
                return;
            }
            // Auxiliary properties become editable only when the material master has isuseauxpty
            // set. With no material on the row, the field keeps its previous state.
            Boolean enable = isUseAuxpty(material) ? Boolean.TRUE : Boolean.FALSE;
            getView().setEnable(enable,new String[]{"auxpropertyfield"});
        }
    }

    private void showEntryDetial(){
        EntryGrid entryGrid = getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Does nothing when no row is selected.
        if (selectRows != null && selectRows.length > 0) {
            DynamicObject entry = getModel().getEntryRowEntity("stockentry", selectRows[0]);
            showEntryDetial(entry);
        }
    }

    private void showEntryDetial(DynamicObject entryentity) {
        // Marks a detail refresh in page cache and sets the flag back to "false" at the end of the
        // method.
        getPageCache().put("isIgnoreChangeMftstock", "true");
        //1. 初始化控件信息
        IDataModel model = getModel();
        // A missing row object or a grid with no selection both disable the technique field and
        // clear it.
        if (entryentity == null || getSelectEntryRowIndex() == -1) {
            setControlState(false);
            model.setValue("manftechentryfield", null);
        } else {
            //判断单据状态是否为暂存状态
            if (StringUtils.equals(getModel().getValue("billstatus").toString(), "A") && !isJumpLevel(entryentity)) {
                //暂存且非跳级时可编辑
                setControlState(true);
            } else {
                setControlState(false);
            }
            model.setValue("manftechentryfield", entryentity.get("manftechentryid"));
        }
        getPageCache().put("isIgnoreChangeMftstock", "false");
    }
    /**
     *是否跳级
     */
    public boolean isJumpLevel(DynamicObject stockEntry){
        return stockEntry.getBoolean("isjumplevel");
    }
    /**
     *
     *是否启用辅助属性bd_material
     */
    private Boolean isUseAuxpty(DynamicObject material){
        // Looks up the material's master record in "bd_material", using a cached read, by the
        // masterid primary key.
        Object pkValue = material.getDynamicObject("masterid").getPkValue();
        DynamicObject masterid = BusinessDataServiceHelper.loadSingleFromCache("bd_material",new QFilter[]{new QFilter("id","=",pkValue)});
        if(masterid.getBoolean("isuseauxpty")){
            return true;
        }
        return false;
    }

    /**
     * 获取选中分录行，如果未选中，返回-1
     */
    private int getSelectEntryRowIndex(){
        // -1 means no stock row is selected, and callers check for it.
        int currentEntryIndex  = -1;
        EntryGrid entryGrid = getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }
}
