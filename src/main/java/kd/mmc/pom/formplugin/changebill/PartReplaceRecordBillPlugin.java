/*
 * Fills the fault-part replacement record's entry grid with serial-numbered material lines taken
 * from im_mdc_mftproorder bills that reference the header's orderno. On data binding, an empty
 * grid is filled automatically when one to three candidate lines are found. Clicking a blank
 * reqmaterialnum cell checks org permission and opens a modal picker, passing it the candidates
 * and the materialseq keys already in the grid. The picker's return data is written back in
 * closedCallBack. getMatertalByOrderNo builds the candidates, and the materialseq key (entry id,
 * material number, serial) is the shared key that keeps a serial from being used twice.
 */
package kd.mmc.pom.formplugin.changebill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 更换故障件记录单
 */
public class PartReplaceRecordBillPlugin extends AbstractFormPlugin implements CellClickListener {
    public static final Log log = LogFactory.getLog(PartReplaceRecordBillPlugin.class);

    /**
     * register listeners
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Cell clicks on the "entryentity" grid are delivered to cellClick below, which reacts
        // only to the reqmaterialnum column.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
        this.addClickListeners("orderno");
    }

    /**
     * do something after bind data
     *
     * @param event
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        EntryGrid entryGrid = getView().getControl("entryentity");
        // The grid's end index serves as the row count, so auto-fill runs only when the grid has
        // no rows and never overwrites rows already entered.
        int count = entryGrid.getEntryData().getEndIndex();
        if (count <= 0) {
            // In "addBill" mode getMatertalByOrderNo skips the blank-orderno tip and the no-bill
            // tip; a null result means there is nothing to fill.
            List<Map<String, Object>> materialList = getMatertalByOrderNo("addBill");
            if (materialList != null) {
                // Auto-fill happens only for 1 to 3 candidates; with 5 serial lines found, the
                // grid stays empty and the user fills it through the picker instead.
                if (materialList.size() <= 0 || materialList.size() > 3) {
                    return;
                }
                for (int i = 0; i < materialList.size(); i++) {
                    // Each candidate gets its own new row; the map keys read here must match the
                    // spellings used when getMatertalByOrderNo builds the map, including
                    // "meterialName" and "meterialNum".
                    int index = getModel().createNewEntryRow("entryentity");
                    Map<String, Object> materialInfo = materialList.get(i);
                    // The name is only in the map when the material's masterid had a non-blank
                    // name, and the null guards keep setValue from writing nulls into the row.
                    String partdescription = (String) materialInfo.get("meterialName"); //故障件名称
                    if (partdescription != null) {
                        getModel().setValue("partdescription", partdescription, index);
                    }
                    // "materialBase" holds the bd_materialinventoryinfo record, not its masterid,
                    // so that record is what replemateral receives.
                    DynamicObject material = (DynamicObject) materialInfo.get("materialBase"); //更换物料
                    if (material != null) {
                        getModel().setValue("replemateral", material, index);
                    }
                    String materialNum = materialInfo.get("meterialNum") == null ? null : (String) materialInfo.get("meterialNum");
                    if (materialNum != null) {
                        getModel().setValue("reqmaterialnum", materialNum, index);
                    }
                    String serial = (String) materialInfo.get("serial"); //序列号
                    if (serial != null) {
                        getModel().setValue("useseq", serial, index);
                    }
                    // Unlike the fields above, materialseq is set without a null check; a
                    // candidate built without materialMaster has no key, so the row's key stays
                    // null.
                    String materialseq = (String) materialInfo.get("materialseq");
                    getModel().setValue("materialseq", materialseq, index);
                }
            }
        }
    }

    /**
     * 响应点击事件
     *
     * @param evt
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        String cellFeildKey = evt.getFieldKey();
        // Only clicks on the reqmaterialnum column open the picker; every other column is ignored.
        if (cellFeildKey != null && "reqmaterialnum".equals(cellFeildKey)) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            // The current row index is the row that closedCallBack later overwrites with the first
            // picked item.
            int index = getModel().getEntryCurrentRowIndex("entryentity");

            int[] selRows = entryGrid.getSelectRows();//点击分录行
            String metarialNumber = (String) getModel().getValue("reqmaterialnum", index);
            // The picker opens only when exactly one row is selected and the clicked row's
            // material number is blank, so rows already filled cannot be replaced by clicking
            // them.
            if (selRows.length == 1 && (metarialNumber == null || StringUtils.isBlank(metarialNumber))) {
                // "setEntryUsed" mode shows a tip for a blank orderno or when no bill is found; a
                // null result aborts here without opening the picker.
                List<Map<String, Object>> materialList = getMatertalByOrderNo("setEntryUsed");
                if (materialList == null) {
                    return;
                }
                //分录数据是否已设置物料
                int rowcount = entryGrid.getEntryData().getEndIndex(); //当前分录行数量
                // Collects the materialseq of every row, nulls included, and passes it as
                // "entryHas" with the candidates.
                List<String> entryHas = new ArrayList<>(16);
                for (int indexs = 0; indexs < rowcount; indexs++) {
                    String materialseq = (String) getModel().getValue("materialseq", indexs);//所有分录的物料明细序列号
                    entryHas.add(materialseq);
                }
                FormShowParameter showParameter = new FormShowParameter();
                // Must run before showForm: on success it also stores the org key in
                // showParameter. The check uses entity im_mdc_mftproorder and the given permission
                // item id.
                boolean validateOrgPermission = validateOrgPermission(showParameter, "im_mdc_mftproorder", "47150e89000000ac");
                if (!validateOrgPermission) {
                    getView().showMessage(ResManager.loadKDString("请联系管理员以获取“生产领料单”的查看权限。", "PartReplaceRecordBillPlugin_0", "mmc-pom-formplugin", new Object[0]));
                    return;
                }
                showParameter.setFormId("pom_mftproorder_from");
                showParameter.setCaption(ResManager.loadKDString("生产领料单列表", "PartReplaceRecordBillPlugin_1", "mmc-pom-formplugin", new Object[0]));
                showParameter.setStatus(OperationStatus.VIEW);
                // The action id "productReqMaterialBill" is what closedCallBack matches on; both
                // places must change together.
                showParameter.setCloseCallBack(new CloseCallBack(this, "productReqMaterialBill"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("600");
                inlineStyleCss.setWidth("1000");
                showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                // Despite its name, the "srcOrderNum" parameter carries the candidate map list,
                // not an order number.
                showParameter.setCustomParam("srcOrderNum", materialList);
                showParameter.setCustomParam("entryHas", entryHas);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 组织的校验权限
     *
     * @param listShowParameter
     * @param keyEntity
     * @param permItemId
     * @return
     */
    private boolean validateOrgPermission(FormShowParameter listShowParameter, String keyEntity, String permItemId) {
        //验证用户是否有弹出页面的权限
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Expects the header org to be filled, since its primary key is read without a null check.
        RequestContext rc = RequestContext.get();
        Object orgPkValue = org.getPkValue();
        Long userId = rc.getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        // The org primary key is converted through its string form to a long, as checkPermission
        // requires.
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        // Only a result of exactly 1 counts as granted; any other value denies and the picker is
        // not opened.
        if (checkPermission != 1) {
            return false;
        }
        // The org key reaches the picker only when permission was granted.
        listShowParameter.setCustomParam("org", orgPkValue);
        return true;

    }

    /**
     * 选择完显示界面后业务处理
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The row index is captured first; it is still the row whose blank material-number cell
        // was clicked.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        String actionId = evt.getActionId();
        if (actionId != null && "productReqMaterialBill".equals(actionId)) {
            // Return data is cast to a list of maps without checking; closing the picker with no
            // data gives null and nothing changes.
            List<Map<String, Object>> materialList = (List<Map<String, Object>>) evt.getReturnData();
            if (materialList != null) {
                for (int i = 0; i < materialList.size(); i++) {
                    Map<String, Object> backData = materialList.get(i);
                    if (backData != null) {
                        // The first returned item fills the current row and each later item gets a
                        // new appended row; picking 3 items fills the clicked row plus 2 new rows.
                        if (i == 0) {
                            // These return-data keys ("materailName", "material", "materialNum",
                            // "processseq") differ in spelling from the candidate map keys and
                            // must match what the picker returns.
                            String materailName = (String) backData.get("materailName"); //故障件名称
                            getModel().setValue("partdescription", materailName, index);
                            DynamicObject material = (DynamicObject) backData.get("material"); //更换物料
                            getModel().setValue("replemateral", material, index);
                            String materailNum = (String) backData.get("materialNum"); //物料编码【故障件】
                            getModel().setValue("reqmaterialnum", materailNum, index);
                            String processseq = (String) backData.get("processseq"); //序列号
                            getModel().setValue("useseq", processseq, index);
                            //用于判断同一张单据的同一物料同一序列号不能选择同一个子单据
                            String materialseq = (String) backData.get("materialseq"); //分录行单据号+物料编码+序列号
                            getModel().setValue("materialseq", materialseq, index);
                        } else {
                            // New rows are appended at the end of the grid, not next to the
                            // clicked row.
                            int indexEntryAdd = getModel().createNewEntryRow("entryentity");
                            String materailName = (String) backData.get("materailName"); //故障件名称
                            getModel().setValue("partdescription", materailName, indexEntryAdd);
                            DynamicObject material = (DynamicObject) backData.get("material"); //更换物料
                            getModel().setValue("replemateral", material, indexEntryAdd);
                            String materailNum = (String) backData.get("materialNum"); //物料编码【故障件】
                            getModel().setValue("reqmaterialnum", materailNum, indexEntryAdd);
                            String processseq = (String) backData.get("processseq"); //序列号
                            getModel().setValue("useseq", processseq, indexEntryAdd);
                            //用于判断同一张单据的同一物料同一序列号不能选择同一个子单据
                            String materialseq = (String) backData.get("materialseq"); //分录行单据号+物料编码+序列号
                            getModel().setValue("materialseq", materialseq, indexEntryAdd);
                        }
                    }
                }
            }
        }
    }


    /**
     * 通过输入检修工单号查找到物料明细数据
     *
     * @param opertionType
     * @return
     */
    private List<Map<String, Object>> getMatertalByOrderNo(String opertionType) {
        // The current bill number goes into every candidate and is excluded when searching other
        // records for a used key.
        String partBillNo = (String) getModel().getValue("billno");//当前单据单据编号
        String srcOrderNum = (String) getModel().getValue("orderno");//当前单据的源单《检修工单号》
        // Only "setEntryUsed" rejects a blank orderno with a tip; "addBill" goes on to the query
        // with the value as it is.
        if (opertionType.equals("setEntryUsed") && (srcOrderNum == null || srcOrderNum.length() <= 0)) {
            getView().showTipNotification(ResManager.loadKDString("单据的【检修工单号】为空，设置分录数据前请先配置好单据的【检修工单号】信息。", "PartReplaceRecordBillPlugin_2", "mmc-pom-formplugin", new Object[0]));
            return null;
        }
        //检修工单【生产订单】
        QFilter qFilter = new QFilter("billentry.manubill", "in", srcOrderNum);
        // Selects bills with an entry whose manubill matches orderno and whose billstatus is 'C'.
        qFilter.and("billstatus", "=", 'C');
        // Bills come newest first by createtime, so candidates are ordered by bill age and then by
        // entry order within each bill.
        DynamicObject[] srcBill = BusinessDataServiceHelper.load("im_mdc_mftproorder",
                "billno,bizorg,billentry,billentry.material,billentry.materialname,billentry.manubill,billentry.processseq,billentry.seq,billentry.mversion,"
                        + "billentry.auxpty,billentry.unit,billentry.lotnumber,billentry.configuredcode,billentry.tracknumber,billentry.project", new QFilter[]{qFilter}, "createtime desc");
        if (srcBill != null && srcBill.length > 0) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            // Keys already in this grid are gathered once so the serial loop can skip them.
            int rowcount = entryGrid.getEntryData().getEndIndex(); //当前分录行数量
            List<String> entrySelected = new ArrayList<>(16);
            for (int indexs = 0; indexs < rowcount; indexs++) {
                String snSelected = (String) getModel().getValue("materialseq", indexs);//所有分录的物料明细序列号
                entrySelected.add(snSelected);
            }
            List<Map<String, Object>> materialList = new ArrayList<>(16);
            for (int u = 0; u < srcBill.length; u++) {
                String billNO = srcBill[u].getString("billno") == null ? null : srcBill[u].getString("billno"); //生产领料单单据编号
                DynamicObjectCollection billentry = srcBill[u].getDynamicObjectCollection("billentry");
                Long srcBillId = (Long) srcBill[u].getPkValue();
                for (int i = 0; i < billentry.size(); i++) {
                    Long entryid = (Long) billentry.get(i).getPkValue();//物料明细内码
                    // entrySeq is kept in each candidate map so the consumer can sort by entry
                    // line number.
                    int entrySeq = billentry.get(i).getInt("seq");//物料明细行号,用于排序的，保存在map方便使用

                    String orderno = billentry.get(i).getString("manubill") == null ? null : billentry.get(i).getString("manubill");//检修工单号
                    DynamicObject mversion = billentry.get(i).getDynamicObject("mversion") == null ? null : billentry.get(i).getDynamicObject("mversion");//机型
                    DynamicObject project = billentry.get(i).getDynamicObject("project") == null ? null : billentry.get(i).getDynamicObject("project");//项目
                    DynamicObject unit = billentry.get(i).getDynamicObject("unit") == null ? null : billentry.get(i).getDynamicObject("unit");//单位
                    String lotnumber = billentry.get(i).getString("lotnumber") == null ? null : billentry.get(i).getString("lotnumber");//批号

                    if (srcBillId != null && entryid != null) {
                        QFilter filter1 = new QFilter("billid", "in", srcBillId);
                        filter1.and("entryid", "in", entryid);
                        // The serial relation is looked up by this bill's id and this entry's id;
                        // its entry rows hold the serial numbers and their inventory orgs.
                        DynamicObject billSnRelation = BusinessDataServiceHelper.loadSingleFromCache("sbs_billsnrelation", "material,entryentity,entryentity.snnumber,entryentity.invorg", new QFilter[]{filter1});
                        // One entry of any matching bill without a relation aborts the whole
                        // search with a tip, discarding candidates already collected from earlier
                        // entries.
                        if (billSnRelation == null) {
                            getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】找到的【生产领料单】的【物料明细】没有配置序列号，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_4", "mmc-pom-formplugin", new Object[0]));
                            return null;
                        }
                        /*提取单据上的故障件物料信息*/
                        DynamicObject materialBase = null;
                        DynamicObject materialMaster = null;

                        DynamicObject material = billentry.get(i).getDynamicObject("material");
                        if (material != null) {
                            Long materialId = (Long) material.getPkValue();
                            // The inventory info record is loaded by the material's primary key;
                            // number and name are read from its masterid.
                            materialBase = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_materialinventoryinfo", "number,name");
                            materialMaster = materialBase.getDynamicObject("masterid");
                        }
                        DynamicObjectCollection sn = billSnRelation.getDynamicObjectCollection("entryentity");
                        // An empty serial list also returns null, but without a tip, so the caller
                        // simply stops.
                        if (sn.size() <= 0) {
                            return null;
                        }
                        DynamicObject bizorg = srcBill[u].getDynamicObject("bizorg") == null ? null : srcBill[u].getDynamicObject("bizorg");//业务组织
                        boolean hasSerial = false;
                        // Each serial becomes its own candidate map, so one entry with 4 serials
                        // yields up to 4 candidates.
                        for (int j = 0; j < sn.size(); j++) {
                            Map<String, Object> getMap = new HashMap<>(16);// 键值对


                            String serial = sn.get(j).getString("snnumber");//序列号
                            // Null serials are skipped; if every serial of the entry is null,
                            // hasSerial stays false and the check after the loop aborts with a
                            // tip.
                            if (serial != null) {
                                hasSerial = true;
                                //单据编号
                                getMap.put("partBillNo", partBillNo);
                                //序列号
                                getMap.put("serial", serial);

                                //物料库存组织
                                DynamicObject invorg = sn.get(j).getDynamicObject("invorg") == null ? null : sn.get(j).getDynamicObject("invorg");
                                if (invorg != null) {
                                    getMap.put("invorg", invorg);

                                }
                                //物料明细行号（用于排序的）
                                getMap.put("entrySeq", entrySeq);
                                //更换物料
                                if (materialMaster != null) {
                                    // The inventory info record is stored whole, while number and
                                    // name come from masterid and are stored only when non-blank.
                                    getMap.put("materialBase", materialBase);
                                    String meterialNum = materialMaster.getString("number") == null ? null : materialMaster.getString("number");//编码
                                    if (meterialNum != null && !StringUtils.isBlank(meterialNum)) {
                                        getMap.put("meterialNum", meterialNum);
                                    }
                                    String meterialName = materialMaster.getString("name") == null ? null : materialMaster.getString("name"); //物料名
                                    if (meterialName != null && !StringUtils.isBlank(meterialName)) {
                                        getMap.put("meterialName", meterialName);
                                    }
                                    //用于判断同一张单据的同一物料同一序列号不能选择同一个子单据
                                    StringBuilder entryHas = new StringBuilder();
                                    // The key joins entry id, material number and serial with
                                    // hyphens; entry id 1001, number M01 and serial SN9 give
                                    // "1001-M01-SN9", and a null number appears as "null".
                                    entryHas.append(entryid).append("-").append(meterialNum).append("-").append(serial);
                                    String entryHasStr = entryHas.toString();
                                    getMap.put("materialseq", entryHasStr);

                                    // 查询当前故障件记录单是否存在子单据
                                    QFilter qFilterMul = new QFilter("entryentity.materialseq", "in", entryHasStr);
                                    qFilterMul.and("billno", "!=", partBillNo);//排除当前编辑单据
                                    DynamicObject[] partBill = BusinessDataServiceHelper.load("pom_partreplacerecord",
                                            "billno,entryentity,entryentity.materialseq", new QFilter[]{qFilterMul}, "createtime desc");
                                    // A key already in this grid or in another record is skipped,
                                    // and its map is dropped before it reaches materialList.
                                    if (entrySelected.contains(entryHasStr) || partBill.length > 0) {
                                        continue;
                                    }
                                    //物料明细分录内码
                                    getMap.put("entryid", entryid);
                                }
                                // When materialMaster is null, the key and the duplicate check are
                                // skipped entirely and the candidate is still added, without
                                // materialseq or entryid.
                                if (billNO != null) {
                                    getMap.put("billNO", billNO);
                                }
                                if (orderno != null) {
                                    getMap.put("orderno", orderno);
                                }
                                //业务组织
                                if (bizorg != null) {
                                    getMap.put("bizorg", bizorg);
                                }
                                if (mversion != null) {
                                    getMap.put("mversion", mversion);
                                }
                                if (project != null) {
                                    getMap.put("project", project);
                                }
                                if (unit != null) {
                                    getMap.put("unit", unit);
                                }
                                if (lotnumber != null && !StringUtils.isBlank(lotnumber)) {
                                    getMap.put("lotnumber", lotnumber);
                                }
                                materialList.add(getMap);
                            }
                        }
                        if (!hasSerial) {
                            getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】找到的【生产领料单】的【物料明细】没有配置序列号，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_4", "mmc-pom-formplugin", new Object[0]));
                            return null;
                        }
                    }
                }
            }
            // Can return an empty list when every serial was filtered out; afterBindData then
            // fills nothing, while cellClick still opens the picker with no candidates.
            return materialList;
        } else {
            // Only "setEntryUsed" tells the user that no bill matched; "addBill" returns null
            // silently.
            if (opertionType.equals("setEntryUsed")) {
                getView().showTipNotification(ResManager.loadKDString("根据当前单据的【检修工单号】没有找到符合条件的生产领料单信息，请重新选择【检修工单号】。", "PartReplaceRecordBillPlugin_3", "mmc-pom-formplugin", new Object[0]));
            }
            return null;
        }

    }


    /**
     * Required by CellClickListener; double clicks do nothing and never open the picker.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        //不用
    }
}
