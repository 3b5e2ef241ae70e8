/*
 * Splits one stock plan bill (pom_distribplan) into two from a dialog. The bill's id comes in
 * through the "distrbplanId" custom parameter and is reloaded from the database each time it is
 * needed. The user enters a split quantity, warehouse and location, and the F7 hooks limit which
 * warehouses and locations can be picked. On OK a new bill of the same type is built: its header
 * is copied, and entry rows are moved over from the end of the source until the split quantity is
 * covered. Both bills are then saved together, TRUE is returned to the parent and the dialog
 * closes.
 */
package kd.mmc.pom.formplugin.distribsplit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 备货计划单-拆分
 */
public class DistribOrderSplitEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Each key names a field both on this dialog's model and on the loaded plan object, so the
     * header copy and the initial fill rely on the same names existing in both; BTNOK is the key
     * of the confirm button.
     */
    private final static String MATERIAL = "material";
    private final static String UNIT = "unit";
    private final static String REQQTY = "reqqty";
    private final static String SPLITQTY = "splitqty";
    private final static String SUPPLYORG = "supplyorg";
    private final static String WAREHOUSE = "warehouse";
    private final static String STOCKLOCAT = "stocklocat";
    private final static String BTNOK = "btnok";

    /**
     * Fills the dialog's read-only context (material, unit, required quantity, supply org) from
     * the source bill; without a bill id the dialog stays empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject distrbPlanObj = this.getDistrbPlanObj();
        if (null == distrbPlanObj) {
            return;
        }

        IDataModel model = this.getModel();
        // The fills sit between beginInit and endInit so they count as initialization rather than
        // user edits; updateCache then keeps the values, and only reqqty and supplyorg are redrawn
        // explicitly.
        model.beginInit();
        model.setValue(MATERIAL, distrbPlanObj.getDynamicObject(MATERIAL));
        model.setValue(UNIT, distrbPlanObj.getDynamicObject(UNIT));
        model.setValue(REQQTY, distrbPlanObj.getBigDecimal(REQQTY));
        model.setValue(SUPPLYORG, distrbPlanObj.getDynamicObject(SUPPLYORG));
        model.endInit();
        model.updateCache();

        this.getView().updateView(REQQTY);
        this.getView().updateView(SUPPLYORG);
    }

    @Override
    public void registerListener(EventObject e) {
        // The confirm button gets a click listener and both base data fields get this class as
        // their before-F7 listener.
        this.addClickListeners(BTNOK);
        this.addF7Listener(WAREHOUSE, STOCKLOCAT);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches by field key; F7 on any other field passes through without extra filters.
        String fieldKey = e.getProperty().getName();
        if (WAREHOUSE.equals(fieldKey)) {
            this.warehouseBeforeF7Select(e);
        } else if (STOCKLOCAT.equals(fieldKey)) {
            this.locationBeforeF7Select(e);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equalsIgnoreCase(key)) {
            this.btnOkClick();
        }
    }

    private void addF7Listener(String... baseDataKeys) {
        IFormView view = this.getView();
        for (String baseDataKey : baseDataKeys) {
            // Every key passed in must belong to a BasedataEdit control, because the result is
            // used as one without a check.
            BasedataEdit basedataEdit = view.getControl(baseDataKey);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 仓库F7过滤
     *
     * @param e
     */
    private void warehouseBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();

        // Without a supply org no filter is added, so the warehouse list opens unrestricted.
        DynamicObject supplyOrg = (DynamicObject) DynamicObjDataUtil.getDataModelDynamicObjectData(model, SUPPLYORG);
        if (null == supplyOrg) {
            return;
        }

        // 获取此供应组织下面的已完成初始化的仓库
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(supplyOrg.getLong("id"));

        // Null ids are dropped; if none remain, a filter on id 0 is added instead of leaving the
        // list unfiltered.
        Set<Long> ids = Arrays.stream(warehouseids).filter(x -> null != x).collect(Collectors.toSet());
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilters.add(new QFilter("id", "in", ids));
        } else {
            qFilters.add(new QFilter("id", "=", 0L));
        }
    }

    /**
     * 库位F7过滤
     *
     * @param e
     */
    private void locationBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();

        // A location can only be picked after a warehouse; otherwise the user is told and the F7
        // is cancelled.
        DynamicObject warehouse = (DynamicObject) DynamicObjDataUtil.getDataModelDynamicObjectData(model, WAREHOUSE);
        if (null == warehouse) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择拆分后的“仓库”。", "DistribOrderSplitEdit_0",
                    "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The warehouse is reloaded by primary key so its entryentity rows can be read.
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(),
                "bd_warehouse");

        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        // Collects the primary keys of the locations listed on the warehouse's rows, skipping rows
        // without a location; duplicates collapse in the set.
        Set<Object> locationSet = col.stream().filter(x -> null != x.getDynamicObject("location")).map(x -> x.getDynamicObject("location").getPkValue())
                .collect(Collectors.toSet());

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationSet);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * Splits only when 0 < split < required: with reqqty 10, a split of 0 or 10 is rejected and 4
     * is accepted, leaving 6 on the source and 4 on the new bill.
     */
    private void btnOkClick() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BigDecimal splitQty = (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        BigDecimal reqQty = (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(model, REQQTY);
        if (splitQty.compareTo(BigDecimal.ZERO) <= 0 || splitQty.compareTo(reqQty) >= 0) {
            view.showTipNotification(ResManager.loadKDString("拆分数量须大于零，且小于需求数量。", "DistribOrderSplitEdit_1",
                    "mmc-pom-formplugin", new Object[0]));
            return;
        }

        // 获取备货计划单信息
        DynamicObject distrbPlanObj = this.getDistrbPlanObj();
        if (distrbPlanObj == null) {
            return;
        }
        DynamicObjectType dynamicObjectType = distrbPlanObj.getDynamicObjectType();

        // 创建一个新的对象，类型与distrbPlanObj相同
        DynamicObject distribPlanObjNew = new DynamicObject(dynamicObjectType);

        // 复制源单据相同的数据到拆分后的单据
        this.buildNewObjHeadInfo(distrbPlanObj, dynamicObjectType, distribPlanObjNew);

        // 拆分后的单据明细保留原单据，其他属性与源单据相同
        this.buildNewObjEntryInfo(distrbPlanObj, distribPlanObjNew);

        // 保存数据
        SaveServiceHelper.save(new DynamicObject[]{distrbPlanObj, distribPlanObjNew});

        view.returnDataToParent(Boolean.TRUE);
        view.close();
    }

    /**
     * 获取备货计划单对象
     *
     * @return 备货计划单对象，未传入单据ID时为null
     */
    private DynamicObject getDistrbPlanObj() {
        Long distrbplanId = (Long) this.getView().getFormShowParameter().getCustomParam("distrbplanId");
        if (null == distrbplanId) {
            return null;
        }
        return BusinessDataServiceHelper.
                loadSingle(distrbplanId, "pom_distribplan");
    }

    /**
     * 复制备货计划单的表头数据到拆分后的单据
     *
     * @param distrbPlanObj    拆分前的备货计划单对象
     * @param dynamicObjectType
     * @param distribPlanObjNew 拆分后的备货计划单对象
     */
    private void buildNewObjHeadInfo(DynamicObject distrbPlanObj,
                                     DynamicObjectType dynamicObjectType, DynamicObject distribPlanObjNew) {
        // The header copy skips id and entryentity, so the new bill keeps its own identity and
        // gets its rows only from buildNewObjEntryInfo; everything else starts as the source's
        // value and is then overridden.
        IDataModel model = this.getModel();
        // 复制相同字段
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

        // 非复制字段
        Set<String> headExcludeProps = new HashSet<String>(16);
        headExcludeProps.add("id");
        headExcludeProps.add("entryentity");
        this.cloneDynamicObj(distrbPlanObj, distribPlanObjNew, properties, headExcludeProps);

        // 重新编码
        String billno = CodeRuleServiceHelper.getNumber("pom_distribplan",
                distribPlanObjNew, String.valueOf(RequestContext.get().getOrgId()));
        distribPlanObjNew.set("billno", billno);

        // 需求数量
        BigDecimal splitQty = (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        // The new bill's required quantity is the split quantity read from the dialog, not from
        // the source.
        distribPlanObjNew.set(REQQTY, splitQty);
        // 创建人
        distribPlanObjNew.set("creator", RequestContext.get().getUid());
        // 创建日期
        distribPlanObjNew.set("createtime", KDDateUtils.now());
        // 仓库
        distribPlanObjNew.set(WAREHOUSE, DynamicObjDataUtil.getDataModelDynamicObjectData(model, WAREHOUSE));
        // 仓位
        distribPlanObjNew.set(STOCKLOCAT, DynamicObjDataUtil.getDataModelDynamicObjectData(model, STOCKLOCAT));

        // 修改源单需求数量
        distrbPlanObj.set(REQQTY, distrbPlanObj.getBigDecimal(REQQTY).subtract(splitQty));
    }

    /**
     * 复制属性
     *
     * @param distrbPlanObj
     * @param distribPlanObjNew
     * @param properties
     * @param excludeProps
     */
    private void cloneDynamicObj(DynamicObject distrbPlanObj,
                                 DynamicObject distribPlanObjNew, DataEntityPropertyCollection properties, Set<String> excludeProps) {
        // Copies each property by name from source to target, skipping the excluded names; the
        // same property collection must suit both objects, which holds here because both share one
        // type.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (excludeProps.contains(propName)) {
                continue;
            }
            distribPlanObjNew.set(propName, distrbPlanObj.get(propName));
        }
    }

    /**
     * 备货清单保留原单，其他信息与源单相同
     *
     * @param distrbPlanObj
     * @param distribPlanObjNew
     */
    private void buildNewObjEntryInfo(DynamicObject distrbPlanObj,
                                      DynamicObject distribPlanObjNew) {
        // Moves rows from the end of the source. Example with source rows rqty [5, 3, 4] and a
        // split of 6: row 4 ≤ 6 is copied whole as new seq 1 and removed, leaving 2. Then row 3 >
        // 2 keeps 1 and new seq 2 gets 2, and the loop stops. The source ends with [5, 1] and the
        // new bill with [4, 2].
        IDataModel model = this.getModel();

        // 原来的备货清单
        DynamicObjectCollection entryentity = distrbPlanObj
                .getDynamicObjectCollection("entryentity");
        // 新的备货清单
        DynamicObjectCollection entryentityNew = distribPlanObjNew
                .getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection entryProps = entryentity.getDynamicObjectType().getProperties();

        // 拆分数量
        BigDecimal splitQty = (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        BigDecimal rqty;
        int seq = 0;
        // The loop ends when the split quantity reaches zero or when no source rows remain.
        for (int i = entryentity.size() - 1; i >= 0 && splitQty.compareTo(BigDecimal.ZERO) > 0; ) {
            DynamicObject entryRow = entryentity.get(i);
            DynamicObject newEntryRow = entryentityNew.addNew();

            // 排除不复制字段
            Set<String> entryExcludeProps = new HashSet<String>(16);
            entryExcludeProps.add("id");
            // Row ids and the entryentity_lk link data are not carried to the new rows.
            entryExcludeProps.add("entryentity_lk");
            this.cloneDynamicObj(entryRow, newEntryRow, entryProps, entryExcludeProps);
            // 修改新的行号
            newEntryRow.set("seq", ++seq);
            rqty = entryRow.getBigDecimal("rqty");
            // A strictly larger row is split in place and ends the loop; a row equal to the
            // remaining split falls through, is moved whole, and brings the remainder to zero.
            if (rqty.compareTo(splitQty) > 0) {
                entryRow.set("rqty", entryRow.getBigDecimal("rqty").subtract(splitQty));
                newEntryRow.set("rqty", splitQty);
                break;
            }

            // 扣减剩余拆分数量
            splitQty = splitQty.subtract(rqty);

            // 将当前行从源单据的明细中删除
            entryentity.remove(i);
            --i;
        }
    }

}
