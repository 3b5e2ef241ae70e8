/*
 * List plugin for production work orders (pom_mftorder) that adds checks, parameters and follow-up
 * screens around the list's toolbar items and operations. itemClick sends three push items to
 * pushPick. pushPick checks the status of each selected entry, then opens a modal push dialog.
 * beforeDoOperation blocks or cancels some operations and passes selected entry ids to others as
 * option variables. afterDoOperation opens linked views and the mrp_cps_planpro picker. Its close
 * callback filters the selected orders against the chosen plan's data source, then either starts
 * the calculation or asks the user first. When it asks, the filtered pairs are kept in the page
 * cache so confirmCallBack can reuse them.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.SegResLookLogHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.MftOrderToProorderUtil;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 生产工单 - 列表插件
 */
public class MftOrderList extends AbstractListPlugin {

    /**
     * Key of the list grid control; every read of the selected rows in this plugin goes through
     * this control.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Only the items pushpick, pushreturn and pushapply are handled. The item key is passed on
     * unchanged and later becomes the push type given to MftOrderToProorderUtil.buildParameter.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("pushpick".equals(itemKey)
        || "pushreturn".equals(itemKey)
        || "pushapply".equals(itemKey)) {
            pushPick(itemKey);
        }
    }

    /**
     * Handles only the operation keys tested below and does not call super. A branch can cancel
     * the operation, or it can add option variables that the server-side operation reads.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        boolean flag = false;
        if ("change".equals(operateKey)) {
            // Reads the transaction type, entrusted department and inner-process flag of every
            // selected order header. The try-with-resources closes the DataSet even if the loop
            // exits early.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryorder", "pom_mftorder",
                    "transactiontype,entrustdept,transactiontype.isinnerprocess", new QFilter[] {
                    new QFilter("id", "in", e.getListSelectedData().getPrimaryKeyValues()) }, null)) {
                // The loop stops at the first entrusted order, so a single such order cancels the
                // change for the whole selection.
                for (Row row : ds) {
                    // 指定了受托部门且作业类型为内部工序的工单为受托工单，不允许变更
                    if (row.getLong("entrustdept") != null && row.getLong("entrustdept") != 0
                            && row.getLong("transactiontype") != 0
                            && row.getBoolean("transactiontype.isinnerprocess")) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("受托工单不支持变更。", "MftOrderList_18", "mmc-pom-formplugin")));
                // Cancelling here means the change operation never reaches the server for any
                // selected row.
                e.setCancel(true);
                return;
            }
        } else if ("alltoout".equals(operateKey)) {
            // Collects the entry primary key of each selected row. Entry keys are used because the
            // list can show one row per order entry.
            BillList orderBillList = (BillList) this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = orderBillList.getSelectedRows();
            List<Long> billSelectRowList = new ArrayList<>(10);
            // 存放选中的行Id
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
                billSelectRowList.add(billSelectRowId);
            }
            // 将选中的行ID序列化后放入操作参数
            if (billSelectRowList.size() > 0) {
                String jsonString = SerializationUtils.toJsonString(billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
            }
        }
        // genchildorder 按钮,---同 alltoout,回传参数
        if ("genchildorder".equals(operateKey)) {
            // 获取工单列表中选中的行
            BillList orderBillList = (BillList) this.getView().getControl(BILLLISTAP);
            // Same collection as the alltoout branch, under the same variable name. The operation
            // keys exclude each other, so at most one of the two blocks runs.
            ListSelectedRowCollection selects = orderBillList.getSelectedRows();
            List<Long> billSelectRowList = new ArrayList<>(10);
            // 收集选中的行Id
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
                billSelectRowList.add(billSelectRowId);
            }
            // 将选中的行ID序列化后放入操作参数
            if (billSelectRowList.size() > 0) {
                String jsonString = SerializationUtils.toJsonString(billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
            }
        }
        // The service flow is looked up by its fixed number. If it is missing, a tip is shown and
        // the issue is cancelled; otherwise the code goes on to the entry-count check.
        if ("orderissue".equals(operateKey)) {
            DynamicObject iscServiceFlow = QueryServiceHelper.queryOne("isc_service_flow", "id",
                    new QFilter[] { new QFilter("number", "=", "MMC_POM_PROC_MFTORDER2MES") });
            if (iscServiceFlow == null) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("工单下发服务流程不存在，请联系管理员。", "MftOrderList_23", "mmc-pom-formplugin")));
                e.setCancel(true);
                return;
            }
            Object[] entryPrimaryKeyValues = operate.getListSelectedData().getEntryPrimaryKeyValues();
            // The limit counts entries, not orders. For example, 1001 selected entries cancel the
            // whole issue, while exactly 1000 go through.
            if (entryPrimaryKeyValues.length > 1000) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("最多操作1000条分录进行工单下发，请重新选择数据。",
                        "MftOrderList_24", "mmc-pom-formplugin")));
                e.setCancel(true);
            } else {
                // Entries are re-queried by id, so entryids holds only the ids that the bill form
                // returns for the selection.
                DynamicObjectCollection entryCollection = QueryServiceHelper.query(((IListView) this.getView()).getBillFormId(),
                    "treeentryentity.id,treeentryentity.planstatus",
                    new QFilter[] { new QFilter("treeentryentity.id", "in", entryPrimaryKeyValues) });
                List<Object> entryidList = entryCollection.stream().map(m -> m.get("treeentryentity.id"))
                    .collect(Collectors.toList());
                // Sets batchop_batchsize to "0" as a string option variable before the operation
                // runs.
                operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
                // Arrays.toString turns the ids into text such as "[101, 102]". The operation
                // receives this bracketed, comma-separated form, not JSON.
                operate.getOption().setVariableValue("entryids", Arrays.toString(entryidList.toArray()));
            }
        } else if ("viewsegreslog".equals(operateKey)) {
            // Shows the segment resource log for the selected order header ids, then cancels so
            // the operation itself does nothing more. The cast requires header keys to be Long.
            ListSelectedRowCollection selects = e.getListSelectedData();
            SegResLookLogHelper.lookOrderSegResLogAndShow(getView(), selects.stream().map(k -> (Long) k.getPrimaryKeyValue()).toArray(Long[]::new));
            e.setCancel(true);
        }
    }

    /**
     * Runs after every operation. The view and list branches run whatever the result was; only the
     * genchildorder follow-up checks for success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = e.getOperateKey();
        if ("viewmftprooder".equals(key)) {
            viewMFTPROODER();
        }
        if ("viewsplitorder".equals(key)) {
            // 查看拆分工单
            this.viewSplitOrder();
        }
        // Opens the list of mrp_cps_planpro records that have status C and enable 1. The close
        // callback carries the key cps_count, and closedCallBack uses that key to pick up the
        // chosen plan.
        if ("cps_count".equals(key)) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mrp_cps_planpro", false);
            showParameter.getListFilterParameter().setQFilters(filters);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        // 生成子工单成功后进入子件消耗列表
        OperationResult operationResult = e.getOperationResult();
        // The child-consumption form is opened only when the operation result is present and
        // successful.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("genchildorder".equals(key)) {
                // The genchildorder operation is expected to leave a JSON list of entry ids in the
                // passId variable. A HashSet removes duplicate ids.
                String passids = operate.getOption().getVariableValue("passId");
                Set<Long> entryIds = new HashSet<>(JsonUtils.jsonToList(passids));
                // 创建动态表单对象
                FormShowParameter showParameter = OrderGenChildOrderUtils.createShowParameter(null, this, key, "pom_childexpend");
                // 将分录id放入展示参数
                Map<String, Object> customParams = showParameter.getCustomParams();
                // The pom_childexpend form opens only when at least one entry id came back;
                // otherwise nothing is shown.
                if (entryIds.size() > 0) {
                    customParams.put("entryid", new ArrayList<>(entryIds));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Handles the return from the plan picker opened by afterDoOperation. If the picker closes
     * with no return data, nothing happens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        if (e.getReturnData() != null) {
            if ("cps_count".equals(actionKey)) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
                // Only the first returned row is used, so a single plan drives the calculation.
                Object pk = rows.get(0).getPrimaryKeyValue();

                BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection selects = billList.getSelectedRows();

                // Groups the selected entry ids by order header id and keeps one bill number per
                // order. For example, order 10 with entries 101 and 102 gives {10: {101, 102}}.
                Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16);
                Map<Long, String> billNoMap = new HashMap<>(16);
                for (int i = 0; i < selects.size(); i++) {
                    ListSelectedRow row = selects.get(i);
                    Object entryPk = row.getEntryPrimaryKeyValue();
                    // A row without an entry key stops the whole calculation with a business
                    // exception before any query runs.
                    if (entryPk == null) {
                        throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。",
                                "MftOrderList_19", "mmc-pom-formplugin"));
                    }
                    Long orderId = (Long) row.getPrimaryKeyValue();
                    Set<Long> set = selectOrderIdMap.get(orderId);
                    if (set == null) {
                        set = new HashSet<>(16);
                    }
                    set.add((Long) entryPk);
                    selectOrderIdMap.put(orderId, set);
                    billNoMap.put(orderId, row.getBillNo());
                }

                // Stays 0 unless some plan entry has pom_mftorder as its supply source number. If
                // several entries match, the last one read wins.
                Long dataSourceId = 0L;
                // 查询齐套分析方案中以生产工单为供应参数的数据源
                DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro", "number,scentryentity.entryisscmrpoperat,scentryentity.resourceregisters,scentryentity.entrysupplyres,scentryentity.entrysupplyres.number", new QFilter[] { new QFilter("id", "=", pk) });
                for (DynamicObject queryEntry : query) {
                    if ("pom_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number"))) {
                        dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
                    }
                }

                // A value of 0 means the plan has no data source for work orders. The error names
                // the plan number from the first queried row and stops.
                if ("0".equals(dataSourceId.toString())) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("指定的齐套分析方案（%1$s）中，供应参数数据源配置未包含生产工单。",
                                            "MftOrderList_22", "mmc-pom-formplugin"),
                                    query.get(0).getString("number")));
                    return;
                }

                // Reads every row the data source yields. The billentryid values are the order
                // entries the data source covers.
                DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
                Iterator<Row> iterator = dataSetByModel.iterator();
                Set<Long> billEntryIdSet = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    billEntryIdSet.add(row.getLong("entryentity.billentryid"));
                }
                dataSetByModel.close();

                Set<String> unpassOrderNo = new HashSet<>(16);
                // unpassOrderNo is filled in by the call as an output. The returned list holds
                // [orderId, entryId] pairs only for orders whose selected entries all passed.
                List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap, unpassOrderNo);

                // If every selected order passes, the calculation starts at once with the plan id,
                // the entity name and the pairs. A non-null returned id is opened as a calculation
                // log in view mode in a new main tab.
                if (unpassOrderNo.isEmpty()) {
                    Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService",
                            "startCPS", new Object[] { pk, "pom_mftorder", idEntryidValues });
                    if (resId != null) {
                        // 打开齐套计算日志
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("mrp_cps_calc_log");
                        // 传递单据id
                        showParameter.setPkId(resId);
                        // 设置弹出页面的打开方式
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // 设置为查看状态
                        showParameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(showParameter);
                    }
                } else if (billNoMap.size() > unpassOrderNo.size()) {
                    JSONArray jsonArray = new JSONArray();
                    for (Long[] orderInfo : idEntryidValues) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("orderid", orderInfo[0]);
                        jsonObj.put("orderentryid", orderInfo[1]);
                        jsonArray.add(jsonObj);
                    }
                    this.getView().getPageCache().put("idEntryidValues", jsonArray.toString());
                    this.getView().getPageCache().put("planproid", pk.toString());
                    ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString(
                                            "选中%1$s条单据，不符合齐套分析方案条件的有%2$s条（单据编号：%3$s），是否继续计算？", "MftOrderList_20",
                                            "mmc-pom-formplugin"), billNoMap.size(), unpassOrderNo.size(),
                                    unpassOrderNo.toString()), MessageBoxOptions.YesNo, callback);
                } else if (billNoMap.size() == unpassOrderNo.size()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString(
                                    "当前选中的工单数据，均不符合齐套分析方案数据源条件。",
                                    "MftOrderList_21", "mmc-pom-formplugin"));
                }
            }
        }
    }

    /**
     * Runs the deferred calculation only when the user answers Yes to the startCPSConfirm prompt.
     * Any other answer leaves the cached values unused.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("startCPSConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                String jsonstring = this.getView().getPageCache().get("idEntryidValues");
                // Rebuilds the [orderId, entryId] pairs from the JSON array that closedCallBack
                // stored, using the same orderid and orderentryid keys.
                JSONArray jsonArray = JSONArray.parseArray(jsonstring);
                List<Long[]> idEntryidValues = new ArrayList<>(16);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                    Long[] orderLong = new Long[2];
                    orderLong[0] = jsonObj.getLong("orderid");
                    orderLong[1] = jsonObj.getLong("orderentryid");
                    idEntryidValues.add(orderLong);
                }
                String planproid = this.getView().getPageCache().get("planproid");

                // The plan id was cached as text and is parsed back to a long. The call and the
                // log form that follows match the direct path in closedCallBack.
                Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[] { Long.parseLong(planproid), "pom_mftorder", idEntryidValues });
                if (resId != null) {
                    // 打开齐套计算日志
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("mrp_cps_calc_log");
                    // 传递单据id
                    showParameter.setPkId(resId);
                    // 设置弹出页面的打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 设置为查看状态
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Decides pass or fail per order, not per entry. One selected entry missing from
     * billEntryIdSet fails its whole order. Example: with billEntryIdSet {101, 111}, order 10
     * {101, 102} fails and its bill number is recorded, while order 11 {111} yields the pair [11,
     * 111].
     */
    private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap, Map<Long, String> billNoMap, Set<String> unpassOrderNo) {
        // Failed order ids are collected first, so the second pass can leave out every entry of a
        // failed order.
        Set<Long> unpassOrderId = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
            Long orderId = m.getKey();
            Set<Long> orderEntryIdSet = m.getValue();
            for (Long orderEntryId : orderEntryIdSet) {
                if (!billEntryIdSet.contains(orderEntryId)) {
                    unpassOrderId.add(orderId);
                    unpassOrderNo.add(billNoMap.get(orderId));
                }
            }
        }

        // Each pair is a fresh two-element array with the order id at index 0 and the entry id at
        // index 1. The cache JSON and the remote call rely on that order.
        List<Long[]> idEntryidValues = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
            Long orderId = m.getKey();
            if (!unpassOrderId.contains(orderId)) {
                for (Long orderEntryId : m.getValue()) {
                    Long[] orderLong = new Long[2];
                    orderLong[0] = orderId;
                    orderLong[1] = orderEntryId;
                    idEntryidValues.add(orderLong);
                }
            }
        }
        return idEntryidValues;
    }

    /**
     * Gathers the selected entry keys and the distinct main organisation ids, then hands both to
     * OrderSpliteService together with the view.
     */
    private void viewSplitOrder() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // 获得列表插件中选中的行对象
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // 获得选中工单的分录主键
        List<Object> entryIdList = new ArrayList<>(selects.size());
        List<Long> entryOrgValues = new ArrayList<>(10);
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            long mainOrgId = row.getMainOrgId();
            // A List with a contains check keeps each organisation only once, in first-seen order.
            if (!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }
            Object entryPk = row.getEntryPrimaryKeyValue();
            // One row without an entry key aborts the whole lookup with a business exception.
            if (entryPk == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin"));
            }
            entryIdList.add(entryPk);
        }
        OrderSpliteService.viewSplitOrder(entryIdList, entryOrgValues, getView());
    }

    /**
     * Follows the links from the selected order entries to component lists (pom_mftstock), then to
     * the downstream bills that reference those lists. It opens pom_proorder in a new tab, passing
     * the pick and return bill ids grouped by form id.
     */
    private void viewMFTPROODER() {
        // 获取生产工单列表
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // 获得列表插件中选中的行对象
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // 获得选中工单的分录主键
        List<Object> idList = new ArrayList<>(selects.size());
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            if (entryPk == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin"));
            }
            idList.add(entryPk);
        }

        // A set is used because several entries can point to the same component list ids.
        Set<Object> stockids = new HashSet<>();
        // 根据生产工单的分录查询生产组件清单id
        QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
        try (DataSet ds = QueryServiceHelper.queryDataSet("querystock", "pom_mftstock", "id", qFilterStock.toArray(), null)) {
            for (Row row : ds) {
                stockids.add(row.get("id"));
            }
        }
        if (stockids.size() > 0) {
            // 筛选下游领料单
            QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
            // The query returns one row per matching bill entry, so the same bill id can appear
            // more than once; the HashSets below keep each id once. Rows whose bill type form is
            // neither of the two ids checked are ignored.
            DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
            HashSet<Long> prolinkids = new HashSet<>();
            HashSet<Long> returnlinkids = new HashSet<>();
            for (DynamicObject dym : query) {
                String billformid = dym.getString("billtype.billformid");
                if ("im_mdc_mftproorder".equals(billformid)) {
                    prolinkids.add(dym.getLong("id"));
                } else if ("im_mdc_mftreturnorder".equals(billformid)) {
                    returnlinkids.add(dym.getLong("id"));
                }
            }

            Map<String, HashSet<Long>> findTargetBills = new HashMap<>();
            // 既没有领料单也没有退料单时提示
            if (prolinkids.isEmpty() && returnlinkids.isEmpty()) {
                // The user gets a tip only when both sets are empty. If just one is empty, the
                // form still opens with an empty set for that form id.
                this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderList_15", "mmc-pom-formplugin"));
                return;
            }
            findTargetBills.put("im_mdc_mftproorder", prolinkids);
            findTargetBills.put("im_mdc_mftreturnorder", returnlinkids);

            // 存放参数
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "pom_proorder");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The map is passed under paramList with the keys im_mdc_mftproorder and
            // im_mdc_mftreturnorder, which the opened form reads.
            fsParameter.setCustomParam("paramList", findTargetBills);
            this.getView().showForm(fsParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有生产组件清单。", "MftOrderList_16", "mmc-pom-formplugin"));
        }
    }

    /**
     * Checks each selected entry: the product type must be C, the business status must not be B,
     * and the plan status must be C. All failures are gathered into one message, and any failure
     * stops before the push.
     */
    private void pushPick(String type) {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = this.getView();
        StringBuilder thisErrormsg = new StringBuilder();
        if (null != selects && selects.size() != 0) {
            if (selects.size() >= 1) {
                // 封装所有的选择的分录
                Set<Object> manuBillids = new HashSet<>(4);
                Set<Object> manuBillentryids = new HashSet<>(4);
                // Header ids and entry ids are collected separately and combined in one filter, so
                // the query returns only the selected entries of the selected orders.
                for (ListSelectedRow selectedRow : selects) {
                    manuBillids.add(selectedRow.getPrimaryKeyValue());
                    manuBillentryids.add(selectedRow.getEntryPrimaryKeyValue());
                }
                // 在pom_mftorder查出所有的分录
                QFilter filter = new QFilter("id", "in", manuBillids);
                filter.and("treeentryentity.id", "in", manuBillentryids);
                DynamicObjectCollection query = QueryServiceHelper.query("pom_mftorder",
                        "id,billno,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.planstatus,treeentryentity.bizstatus",
                        filter.toArray());
                // 封装map
                Map<Long, DynamicObject> queryMap = new HashMap<>(4);
                // The map is keyed by entry id so each selected row can find its own entry's
                // status fields.
                for (DynamicObject queryRow : query) {
                    queryMap.put(queryRow.getLong("treeentryentity.id"), queryRow);
                }
                // 逐个校验
                for (ListSelectedRow row : selects) {
                    Object entryPk = row.getEntryPrimaryKeyValue();
                    if (entryPk == null) {
                        throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-pom-formplugin"));
                    }
                    DynamicObject queryRow = queryMap.get(entryPk);
                    StringBuilder tErrormsg = new StringBuilder();
                    String producttype = queryRow.getString("treeentryentity.producttype");
                    String planstatus = queryRow.getString("treeentryentity.planstatus");
                    String bizstatus = queryRow.getString("treeentryentity.bizstatus");
                    // The three checks are independent, so one entry can add up to three reasons
                    // to its message.
                    if (!"C".equals(producttype)) {
                        tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。", "MftOrderList_2", "mmc-pom-formplugin"));
                    }
                    if ("B".equals(bizstatus)) {
                        tErrormsg.append(ResManager.loadKDString("业务状态不允许为“挂起”。", "MftOrderList_3", "mmc-pom-formplugin"));
                    }
                    if (!"C".equals(planstatus)) {
                        tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。", "MftOrderList_4", "mmc-pom-formplugin"));
                    }
                    if (tErrormsg.length() > 0) {
                        // The prefix with the bill number and entry sequence goes in front only
                        // when the entry has at least one reason. Each failing entry then takes
                        // one line of the combined message.
                        tErrormsg.insert(0, String.format(ResManager.loadKDString("生产工单“%1$s ”第%2$s行分录，", "MftOrderList_17", "mmc-pom-formplugin"),
                                row.getBillNo(), queryRow.get("treeentryentity.seq")));
                        tErrormsg.append("\n");
                        thisErrormsg.append(tErrormsg);
                    }
                }
            }
            if (thisErrormsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("生产工单领料失败。", "MftOrderList_8", "mmc-pom-formplugin"), thisErrormsg.toString(), null);
                return;
            }
            // 校验完成后，选中的可下推的单据ids及分录行ids
            ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(view, null, type);
            // No rows to push means none of the selected orders has component list data to push.
            // Each distinct bill number gets its own message line.
            if (opParameter.getSelectedRows().size() == 0) {
                Set<String> billNoSet = selects.stream().map(x -> x.getBillNo()).collect(Collectors.toSet());
                int count = billNoSet.size();
                for (String billNo : billNoSet) {
                    thisErrormsg.append(String.format(ResManager.loadKDString("生产工单（编号：%s）关联的组件清单不存在需要下推的数据。",
                            "MftOrderList_9", "mmc-pom-formplugin"), billNo));
                    // The countdown adds a newline between lines but not after the last. For
                    // example, three bills give two newlines.
                    if (--count > 0) {
                        thisErrormsg.append("\n");
                    }
                }
                this.getView().showMessage(thisErrormsg.toString());
                return;
            }
            // The whole push parameter is serialized into the opparam custom parameter of the
            // modal mft_botp_convertop form, which does the actual push.
            String opParameterJson = SerializationUtils.toJsonString(opParameter);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getCustomParams().put("opparam", opParameterJson);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderList_10", "mmc-pom-formplugin"));
            showParameter.setFormId("mft_botp_convertop");
            this.getView().showForm(showParameter);

        } else {
            // Reached when the selection is null or empty, so nothing is queried or pushed.
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "MftOrderList_1", "mmc-pom-formplugin"));
        }
    }
}
