/*
 * Client-side logic for a direct-delivery bill that pairs source rows (sou_entry) with target rows
 * (tar_entry), where the target rows are pom_mftstock stock entries. Users fill rows in one of two
 * ways. Clicking a bill-number field opens a filtered multi-select list, and its close callback
 * passes the selected entry ids to fillSourceBillByData or fillTarBillByData. Typing a bill number
 * runs the same filter plus billno and fills the row from the first matching entry. Every filter
 * builder leaves out entries already on the grid, and row writes happen between beginInit and
 * endInit so they do not re-enter propertyChanged. On load, a completed bill whose first
 * allo_entry row has proorderid 0 is repaired once per page, and the page cache flag records that
 * the repair has run.
 */
package kd.mmc.pom.formplugin.directdel.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.common.directdel.automatch.automatchrule.AutoMatchEnginee;
import kd.bd.mpdm.common.directdel.fieldmapping.EnhancedDataLoader;
import kd.bd.mpdm.common.directsend.GenEntryUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按单直送单的客户端插件
 */
public class PomDirectDelBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener{
    
    //基础资料类型F7也修改为BasedataEdit
    private static final String[] BASEDATAARR = {"targetbill","sourcebill","sou_warehouse"};
    
    /**
     * 是否启用批号主档的参数编码
     */
    private static final String ENABLE_LOT_MAIN_FILE = "INV0003";
    /**
     * select lot main file from.
     */
    private static final String SELECTLOT = "mpdm_selectlot";

    
    
    /**
     * Wires every handler in this class. Each key in BASEDATAARR gets the F7 listener, the three
     * number fields get click listeners, and both grids get hyperlink listeners. A control not
     * registered here never reaches beforeF7Select, click or hyperLinkClick. targetbill is
     * registered but falls to the default branch of beforeF7Select, so its lookup opens without an
     * extra filter.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        for(String basedata:BASEDATAARR){
            // The control is assigned to BasedataEdit, so every key in BASEDATAARR must be a
            // basedata field on this form, or the assignment fails with a ClassCastException.
            BasedataEdit basedataEdit = this.getView().getControl(basedata);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("sou_billno","sou_batchno","tar_billno");
        EntryGrid entryGrid= this.getView().getControl("sou_entry");
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1= this.getView().getControl("tar_entry");
		entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        
         // Only sourcebill and sou_warehouse get filtered lookups; every other registered field
         // keeps the list it would show anyway.
         String name = evt.getProperty().getName();
         switch (name) {
         case "sourcebill":
             sourceBillF7(evt);
             break;
         case "sou_warehouse":
             sourceWareHouseF7(evt);
             break;
         default:
             break;
         }
    }
    
    /**
     * 先刷完界面,再修复老数据.
     * @param evt
     */
    @Override
    public void afterLoadData(final EventObject evt) {
    	// The cast unboxes to a primitive boolean, so complete must be a boolean field that holds
    	// a non-null value.
    	boolean complete= (boolean) this.getModel().getValue("complete");
    	
    	DynamicObjectCollection entrys = this.getModel().getEntryEntity("allo_entry");
    	// The repair needs all four conditions: no hasRepaired flag in the page cache, complete is
    	// true, allo_entry has rows, and the first row's proorderid equals 0. Only the first row
    	// is checked, so later rows with proorderid 0 are not enough on their own. The flag
    	// matters because refresh reloads the data and calls afterLoadData again, which would
    	// otherwise repeat the repair.
    	if(getPageCache().get("hasRepaired")==null
    			&& complete
    			&&!entrys.isEmpty()
    			&& Long.compare(0L, entrys.get(0).getLong("proorderid"))==0){
    		updateAlloEntry();
    		// The repair has already saved the bill, so refresh reloads the saved values and the
    		// grids show the new ids.
    		this.getView().invokeOperation("refresh");
    	}
    }
    
    
    /**
     * 修复老数据,调拨单分录的相关制造订单,制造报工单或采购入库单
     */
    private void updateAlloEntry() {
    	// Requests the full data entity so that the allo_entry rows read here are the same objects
    	// that are changed and saved at the end.
    	DynamicObject dyn= this.getModel().getDataEntity(true);
    	DynamicObjectCollection allo_entries = dyn.getDynamicObjectCollection("allo_entry");
    	// allo_entryIds collects each allo_entry primary key, and alloSouEntryIds collects each
    	// row's allo_souentryid. The sets drop duplicates, and presizing them to the row count
    	// avoids growing them during the loop.
    	Set<Object> allo_entryIds = new HashSet<>(allo_entries.size());
    	Set<Object> alloSouEntryIds = new HashSet<>(allo_entries.size());
    	for(DynamicObject allo_entry:allo_entries){
    		allo_entryIds.add(allo_entry.getPkValue());
    		alloSouEntryIds.add(allo_entry.getLong("allo_souentryid"));
    	}
    	// Both maps are keyed by bizsourceentryid. If several manufacturing-order entries point at
    	// the same allo_entry row, the last one read overwrites the earlier ones.
    	Map<Object,Object> alloEntryIdAndProId = new HashMap<>();
    	Map<Object,Object> alloEntryIdAndProEntryId = new HashMap<>();
    	// Finds im_mdc_mftproorder entries whose bizsourceentryid is the primary key of one of
    	// this bill's allo_entry rows. Each match gives the order header id and the order entry id
    	// for that row.
    	try(DataSet dataSet = 
    			QueryServiceHelper.queryDataSet("query_im_mdc_mftproorder",
    					"im_mdc_mftproorder",
    					"id,billentry.id billentryid,billentry.bizsourceentryid bizsourceentryid",
    					new QFilter("billentry.bizsourceentryid","in",allo_entryIds).toArray(),
    					null,
    					-1)){
    		for(Row row:dataSet){
    			alloEntryIdAndProId.put(row.get("bizsourceentryid"), row.get("id"));
    			alloEntryIdAndProEntryId.put(row.get("bizsourceentryid"), row.get("billentryid"));
    		}
    	}
    	// The source-bill basedata has string primary keys that are form numbers, as the id
    	// filters in sourceBillF7 show, so its id compares directly with "pm_purorderbill".
    	String sourcebill = (String) this.getModel().getValue("sourcebill_id");
    	//如果源单为采购订单,通过追溯查找采购入库单
    	if("pm_purorderbill".equalsIgnoreCase(sourcebill)){
    		Long[] billIds = new Long[] {dyn.getLong("id")};
    		// Uses the business-flow tracker to find documents created downstream from this
    		// direct-delivery bill. Only the im_purinbill ids among them are used.
    		Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("pom_directdelbill", billIds);
    		// proorderid and purinbillid are written only inside this block. When tracking finds
    		// no purchase receipts, the rows keep their current values, and only the status update
    		// and save below still run.
    		if(map!=null&&map.containsKey("im_purinbill")){
    			Set<Long> purinbillIds =map.get("im_purinbill");
    			if(purinbillIds!=null&&purinbillIds.size()>0){
    				Map<Object,Object> alloEntryIdAndPurinbillId = new HashMap<>();
    		    	Map<Object,Object> alloEntryIdAndPurinbillEntryId = new HashMap<>();
    		    	// Matches purchase receipt entries by srcbillentryid against the rows'
    		    	// allo_souentryid values, restricted to the receipts tracked from this bill. A
    		    	// receipt from another flow that points at the same order line is therefore
    		    	// not picked up.
    		    	try(DataSet dataSet = 
        			    			QueryServiceHelper.queryDataSet("query_im_purinbill",
        			    					"im_purinbill",
        			    					"id,billentry.id billentryid,billentry.srcbillentryid srcbillentryid",
        			    					new QFilter("billentry.srcbillentryid","in",alloSouEntryIds).
        			    					and("id", "in", purinbillIds).
        			    					toArray(),
        			    					null,
        			    					-1)){
    		    		for(Row row:dataSet){
    		    			alloEntryIdAndPurinbillId.put(row.get("srcbillentryid"), row.get("id"));
    		    			alloEntryIdAndPurinbillEntryId.put(row.get("srcbillentryid"), row.get("billentryid"));
    		    		}
    		    	}
    		    	// Each row uses two lookup keys: its own primary key for the
    		    	// manufacturing-order ids, and its allo_souentryid for the purchase-receipt
    		    	// ids.
    		    	for(DynamicObject allo_entry:allo_entries){
    		    		Object allo_entryPk = allo_entry.getPkValue();
    		    		if(alloEntryIdAndProId.containsKey(allo_entryPk)){
    		    			allo_entry.set("proorderid", alloEntryIdAndProId.get(allo_entryPk));
                            allo_entry.set("proorderentryid", alloEntryIdAndProEntryId.get(allo_entryPk));
    		    		}
    		    		Object allo_souentryid = allo_entry.getLong("allo_souentryid");
                		if(alloEntryIdAndPurinbillId.containsKey(allo_souentryid)){
                			allo_entry.set("purinbillid", alloEntryIdAndPurinbillId.get(allo_souentryid));
                			allo_entry.set("purinbillentryid", alloEntryIdAndPurinbillEntryId.get(allo_souentryid));
                		}
    		    	}
    			}
    		}
    	}else{
    		//其他源单,批量查找制造入库单
    		Map<Object,Object> alloEntryIdAndManuinbillId = new HashMap<>();
	    	Map<Object,Object> alloEntryIdAndManuinbillEntryId = new HashMap<>();
	    	// Adds the source entry ids to the lookup set, so a manufacturing receipt is found
	    	// whether its bizsourceentryid points at the allo_entry row or at that row's source
	    	// entry.
	    	allo_entryIds.addAll(alloSouEntryIds);
	    	try(DataSet dataSet = 
    			QueryServiceHelper.queryDataSet("query_im_mdc_mftmanuinbill",
    					"im_mdc_mftmanuinbill",
    					"id,billentry.id billentryid,billentry.bizsourceentryid bizsourceentryid",
    					new QFilter("billentry.bizsourceentryid","in",allo_entryIds).toArray(),
    					null,
    					-1)){
    		for(Row row:dataSet){
    			alloEntryIdAndManuinbillId.put(row.get("bizsourceentryid"), row.get("id"));
    			alloEntryIdAndManuinbillEntryId.put(row.get("bizsourceentryid"), row.get("billentryid"));
    		}
    	}
    		// Key precedence, for example row pk 101 with allo_souentryid 55. A receipt keyed by
    		// 101 fills manuinbillid and manuinbillentryid; if only key 55 is present, that receipt
    		// fills them.
    		for(DynamicObject allo_entry:allo_entries){
    			Object allo_entryPk = allo_entry.getPkValue();
    			if(alloEntryIdAndProId.containsKey(allo_entryPk)){
    				allo_entry.set("proorderid", alloEntryIdAndProId.get(allo_entryPk));
                    allo_entry.set("proorderentryid", alloEntryIdAndProEntryId.get(allo_entryPk));
    			}
    			if(alloEntryIdAndManuinbillId.containsKey(allo_entryPk)){
    				allo_entry.set("manuinbillid", alloEntryIdAndManuinbillId.get(allo_entryPk));
                    allo_entry.set("manuinbillentryid", alloEntryIdAndManuinbillEntryId.get(allo_entryPk));
    			}else{
    				Object allo_souentryid = allo_entry.getLong("allo_souentryid");
            		if(alloEntryIdAndManuinbillId.containsKey(allo_souentryid)){
            			allo_entry.set("manuinbillid", alloEntryIdAndManuinbillId.get(allo_souentryid));
            			allo_entry.set("manuinbillentryid", alloEntryIdAndManuinbillEntryId.get(allo_souentryid));
            		}
    			}
    		}
    	}
    	// The status is set to "C" and the whole bill is saved even when no row matched any query.
    	// The page flag is set after the save, so a save that throws leaves the flag unset.
    	dyn.set("directdeltstatus", "C");
    	SaveServiceHelper.save(new DynamicObject[] {dyn});
    	this.getPageCache().put("hasRepaired", "1");
	}

	/**
     * 直送仓库的F7过滤
     * @param evt
     */
    private void sourceWareHouseF7(final BeforeF7SelectEvent evt) {
        
        // The lookup parameter is cast to ListShowParameter, so the warehouse F7 must open as a
        // list.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        int row = evt.getRow();
        // The row index from the event picks the store organization of the row being edited, not
        // the grid's focused row.
        DynamicObject value = (DynamicObject) this.getModel().getValue("sou_storeorg", row);
        if(value != null){
            List<Long> allWarehouse = getAllWarehouse(value.getPkValue());
            // If the organization has no warehouses in the setup query, the filter is skipped and
            // the lookup shows its default list rather than an empty one.
            if(!allWarehouse.isEmpty()){
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWarehouse));
            }
        }else{
            // With no store organization on the row, the lookup is cancelled and a tip is shown
            // instead.
            this.getView().showTipNotification(ResManager.loadKDString("请选择“入库组织”。", "PomDirectDelBillEdit_4", "mmc-pom-formplugin", new Object[0]));
            evt.setCancel(true);
        }
        
    }
    /**
     * Reads the im_warehousesetup records of the given organization whose startstatus is "B" and
     * returns their warehouse ids. A null organization returns an empty list without querying.
     */
    private List<Long> getAllWarehouse(final Object orgId) {

        List<Long> result = new ArrayList<>();
        if(Objects.isNull(orgId)){
            return result;
        }
        QFilter orgf = new QFilter("org", "=", orgId);
        orgf.and(new QFilter("startstatus", "=", "B"));
        final String selects = "warehouse.id"; 
        // The selected field "warehouse.id" is also the column name read back with getLong, so the
        // select string and the getter must stay the same.
        try (DataSet whSetUpData = QueryServiceHelper.queryDataSet("querywarehouse", "im_warehousesetup", selects, new QFilter[] {orgf}, null,-1)) {
            while (whSetUpData.hasNext()) {
                Row next = whSetUpData.next();
                result.add(next.getLong(selects));
            }
        }

        return result;
    
    }
    
    /**sourcebill的过滤
     * @param evt
     */
    private void sourceBillF7(final BeforeF7SelectEvent evt) {
        
        // The direct-delivery type must be set before a source bill can be picked. Type number
        // pom_directdelbill_BT_B limits the choice to pm_purorderbill. BT_S limits it to the
        // process report and the manufacturing order report. Any other type leaves the list
        // unfiltered.
        Object value = this.getModel().getValue("billtype");
        if(Objects.isNull(value)){
            this.getView().showTipNotification(ResManager.loadKDString("请填写“直送类型”。", "PomDirectDelBillEdit_0", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        String number = ((DynamicObject)value).getString("number");
        if(StringUtils.equals("pom_directdelbill_BT_B", number)){
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "=","pm_purorderbill"));
        }else if(StringUtils.equals("pom_directdelbill_BT_S", number)){
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in",new String[] {"sfc_processreportbill","pom_mftorderreport"}));
        }
    }
    /**
     * Casts without a null check, so calling it with a null value throws a NullPointerException.
     * Every caller passes a header field that must already be filled.
     */
    private Object getRealDyPkValue(Object dy){
        
        return ((DynamicObject)dy).getPkValue();
    }


    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        // Calls super first so that inherited handling runs before the row-level logic.
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        ChangeData[] changeSet = evt.getChangeSet();
        // The property name is the same for every entry in the change set. Each changed row runs
        // the same handler, and the view is refreshed after every row.
        for(ChangeData changeData:changeSet){
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            switch (name) {
            case "sou_billno":  
                this.souBillNoPropertyChange(changeData);
                this.getView().updateView();
                break;
            case "sou_batchno":
                this.souBatchNoPropertyChange(changeData);
                this.getView().updateView();
                break;
            case "tar_billno":
                this.tarBillNoPropertyChange(changeData);
                this.getView().updateView();
                break;
            case "sou_dirdelbaseqty":
                this.souDirDelBaseQtyChange(oldValue,newValue,rowIndex);
                this.getView().updateView();
                break;

            default:
                break;
            }
        }
    }

    /**本次直送基本数量变化的联动逻辑
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void souDirDelBaseQtyChange(final Object oldValue, final Object newValue, final int rowIndex) {
        // A cleared quantity is ignored. A value above sou_candirdelbaseqty is rejected and the
        // old value is restored. For example, with 100 available and 120 entered, the tip appears
        // and the row goes back to its previous amount. Restoring the value fires this method
        // again with the old value, which passes when the old value was within the limit.
        if(Objects.isNull(newValue)){
            return;
        }
        BigDecimal newVal = (BigDecimal)newValue;
        // sou_candirdelbaseqty must be non-null, because compareTo is called on it directly.
        BigDecimal canDirdelQty = (BigDecimal) this.getModel().getValue("sou_candirdelbaseqty",rowIndex);
        if(canDirdelQty.compareTo(newVal)<0){
            this.getView().showTipNotification(ResManager.loadKDString("本次直送基本数量不能大于可直送基本数量。", "PomDirectDelBillEdit_3", "mmc-pom-formplugin", new Object[0]));
            this.getModel().setValue("sou_dirdelbaseqty", oldValue, rowIndex);
            return;
        }
        
        // The converted quantity is written during init, so setting sou_dirdelqty does not start
        // another round of change handling.
        this.getModel().beginInit();
        DynamicObject souUnit = (DynamicObject) this.getModel().getValue("sou_unit",rowIndex);
        DynamicObject souBaseUnit = (DynamicObject) this.getModel().getValue("sou_baseunit",rowIndex);
        DynamicObject mainMaterial = (DynamicObject) this.getModel().getValue("sou_mainmaterial",rowIndex);
        BigDecimal dirdelbaseqty = (BigDecimal) this.getModel().getValue("sou_dirdelbaseqty",rowIndex);
        // Converts the base quantity from sou_baseunit to sou_unit for the row's material. All
        // three basedata values must be present, or getPkValue fails. The result is stored in
        // sou_dirdelqty.
        BigDecimal dirdelqty = UnitConvertHelper.calculateNewQty(dirdelbaseqty, (Long)souBaseUnit.getPkValue(), (Long)souUnit.getPkValue(), (Long)mainMaterial.getPkValue(), new StringBuilder());
        this.getModel().setValue("sou_dirdelqty", dirdelqty, rowIndex);
        this.getModel().endInit();

    }

    /**直送目标单据编号变化的逻辑
     * @param changeData
     */
    private void tarBillNoPropertyChange(final ChangeData changeData) {

        // A blank target number clears the whole tar_entry row. Otherwise only a targetbill of
        // pom_mftstock is looked up. The picker filters plus billno must match, and only the first
        // qualifying stockentry id found is passed on, even when the bill has several.
        String newValue = (String) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if(Objects.isNull(newValue)||StringUtils.isBlank(newValue)){
            this.getModel().beginInit();
            this.clearEntry("tar_entry", rowIndex);
            this.getModel().endInit();
            
            return;
        }else{
            // targetbill must be set; a null value fails when its primary key is read.
            DynamicObject tarBill = (DynamicObject) this.getModel().getValue("targetbill");
            String tarBillName = (String) tarBill.getPkValue();
            
            if(!StringUtils.equals(tarBillName, "pom_mftstock")){
                return;
            }else{
                List<QFilter> qFilters = this.getPomMftstockQFiliter();
                qFilters.add(new QFilter("billno", "=", newValue));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("querybillnopom_mftstock", "pom_mftstock", "stockentry.id", qFilters.toArray(new QFilter[0]), null,-1)) {
                    if(!dataSet.hasNext()){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("收货方单据“%1$s”不满足条件或者无对应单据数据。", "PomDirectDelBillEdit_2", "bd-mpdm-formplugin", new Object[0]),newValue));
                        // Unlike the blank case above, this clear is not wrapped in beginInit and
                        // endInit.
                        this.clearEntry("tar_entry", rowIndex);
                        return;
                    }
                    Set<Object> entryIds = new HashSet<>(16);
                    Row next = dataSet.next();
                    entryIds.add(next.get("stockentry.id"));
                    this.fillTarBillByData(entryIds,"pom_mftstock","stockentry",Boolean.TRUE);
                }
            }
        }

        
    }

    /**输入批号时,去掉批号中的全角空格及前后空格,并清空批号主档
     * @param changeData
     */
    private void souBatchNoPropertyChange(final ChangeData changeData) {

        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("sou_entry", rowIndex);
        String lotnumber = dynamicObject.getString("sou_batchno");
        this.getModel().beginInit();
        if(lotnumber!=null){
            lotnumber=lotnumber.replaceAll("\u3000","").trim();
            this.getModel().setValue("sou_batchno",lotnumber,rowIndex);
        }
        this.getModel().setValue("sou_lot",null,rowIndex);
        this.getModel().endInit();
        this.getView().updateView("sou_lot",rowIndex);
        this.getView().updateView("sou_batchno",rowIndex);
    }

    /**直送来源单据编号变化的逻辑
     * @param changeData
     */
    private void souBillNoPropertyChange(final ChangeData changeData) {

        // A blank source number clears the sou_entry row during init. Otherwise the lookup depends
        // on sourcebill: the process report, manufacturing order report and purchase order each
        // reuse their list-picker filter plus billno. Each branch takes the first entry id found,
        // and any other source type does nothing.
        String newValue = (String) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if(Objects.isNull(newValue)||StringUtils.isBlank(newValue)){
            this.getModel().beginInit();
            this.clearEntry("sou_entry", rowIndex);
            this.getModel().endInit();
            
            return;
        }else{
            // sourcebill must be set; a null value fails when its primary key is read.
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill");
            String soubill = (String) sourceBill.getPkValue();
            if(StringUtils.equals(soubill, "sfc_processreportbill")){

                List<QFilter> qFilters = this.getProgressReportFiliter();
                qFilters.add(new QFilter("billno", "=", newValue));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("querybillnosfc_processreportbill", "sfc_processreportbill", "sumentry.id", qFilters.toArray(new QFilter[0]), null,-1)) {
                    if(!dataSet.hasNext()){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("送货方单据“%1$s”不满足条件或者无对应单据数据。", "PomDirectDelBillEdit_1", "bd-mpdm-formplugin", new Object[0]),newValue));
                        this.clearEntry("sou_entry", rowIndex);
                        return;
                    }
                    Set<Object> entryIds = new HashSet<>(16);
                    Row next = dataSet.next();
                    entryIds.add(next.get("sumentry.id"));
                    this.fillSourceBillByData(entryIds,"sfc_processreportbill","sumentry",Boolean.TRUE);
                }
                    
            }else if(StringUtils.equals(soubill, "pom_mftorderreport")){
                
                List<QFilter> qFilters = this.getMftOrderReportFiliter();
                qFilters.add(new QFilter("billno", "=", newValue));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("querybillnopom_mftorderreport", "pom_mftorderreport", "sumentry.id", qFilters.toArray(new QFilter[0]), null,-1)) {
                    if(!dataSet.hasNext()){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("送货方单据“%1$s”不满足条件或者无对应单据数据。", "PomDirectDelBillEdit_1", "bd-mpdm-formplugin", new Object[0]),newValue));
                        this.clearEntry("sou_entry", rowIndex);
                        return;
                    }
                    Set<Object> entryIds = new HashSet<>(16);
                    Row next = dataSet.next();
                    entryIds.add(next.get("sumentry.id"));
                    this.fillSourceBillByData(entryIds,"pom_mftorderreport","sumentry",Boolean.TRUE);
                }
            }else{
                // 采购订单
                if(StringUtils.equals(soubill, "pm_purorderbill")){
                    List<QFilter> qFilters = this.getPmPurOrderQFiliter();
                    qFilters.add(new QFilter("billno", "=", newValue));
                    // 采购订单直送分录
                    try (DataSet dataSet = 
                            QueryServiceHelper.queryDataSet("querybillnopm_purorderbill", 
                                    "pm_purorderbill", 
                                    "billentry.id", 
                                    qFilters.toArray(new QFilter[0]), 
                                    null,
                                    -1)) {
                        if(!dataSet.hasNext()){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("送货方单据“%1$s”不满足条件或者无对应单据数据。", "PomDirectDelBillEdit_1", "bd-mpdm-formplugin", new Object[0]),newValue));
                            this.clearEntry("sou_entry", rowIndex);
                            return;
                        }
                        Set<Object> entryIds = new HashSet<>(16);
                        Row next = dataSet.next();
                        entryIds.add(next.get("billentry.id"));
                        this.fillSourceBillByData(entryIds,"pm_purorderbill","billentry",Boolean.TRUE);
                    }
                }
            }
            
        }

        
    }
    /**清除指定分录行的数据,取决于entryName
     * @param entryName
     */
    private void clearEntry(final String entryName,final int rowindex) {

        // Reads the entry's field list from the pom_directdelbill metadata and sets every property
        // except seq and id to null on the given row. For example, clearing row 2 of sou_entry
        // empties sou_billno, sou_batchno and the other fields of row 2. entryName must be an
        // entity of that form, or the entity type lookup returns null and getProperties fails.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pom_directdelbill");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entryName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        for(IDataEntityProperty property:properties){
            String name = property.getName();
            if(StringUtils.equals("seq", name)||StringUtils.equals("id", name)){
                continue;
            }else{
                // Values are set by field name through the model, so each entry field fires its
                // own change event unless the caller is inside beginInit and endInit.
                this.getModel().setValue(name, null, rowindex);
            }
        }
        
    }
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control sourceField = (Control) (evt.getSource());
        // The keys here are the same three fields given click listeners in registerListener.
        String key = sourceField.getKey();
        switch (key) {
        case "sou_billno":
            this.souBillnoClick(evt);
            break;
        case "sou_batchno":
            this.souBatchNoClick(evt);
            break;
        case "tar_billno":
            this.tarBillNoClick(evt);
            break;
        default:
            break;
        }
        
    }

    /**直送目标单据编号的点击弹框
     * @param evt
     */
    private void tarBillNoClick(final EventObject evt) {

        // The picker uses the same filters as a typed target number. Its callback id
        // "pom_mftstock" must match the case in closedCallBack, which passes the selected rows to
        // fillTarBillByData.
        List<QFilter> qFilters = this.getPomMftstockQFiliter();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftstock",true);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        CloseCallBack closeCallBack = new CloseCallBack(this, "pom_mftstock");
        showParameter.setMultiSelect(true);
        // 设置closeCallBack
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }
    
    /**获取目标单据的过滤条件
     * @return
     */
    private List<QFilter> getPomMftstockQFiliter() {

        // When the permission-org list is null, no organization restriction is added. inventorg
        // must be set, because its primary key is read without a null check. productdept is
        // optional. The status, issue mode and open-quantity conditions are always applied.
        List<QFilter> qFilters = new ArrayList<>();
        List<Long> allPermissionOrgs = GenEntryUtils.getAllPermissionOrgs();
        if(allPermissionOrgs !=null){
            qFilters.add(new QFilter("org", "in",allPermissionOrgs));
        }
        Object inventOrg = this.getModel().getValue("inventorg");
        qFilters.add(new QFilter("stockentry.supplyorgid", "=", this.getRealDyPkValue(inventOrg)));
        Object productdept = this.getModel().getValue("productdept");
        if(Objects.nonNull(productdept)){
            qFilters.add(new QFilter("mftdeptorgid","=",this.getRealDyPkValue(productdept)));
            
        }
        qFilters.add(new QFilter("stockentry.unissueqty", ">", 0));
        qFilters.add(new QFilter("stockentry.issuemode", "=", "B"));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("orderentryid.bizstatus", "=", "A"));
        qFilters.add(new QFilter("orderentryid.planstatus", "=", "C"));
        
        // When sou_entry already has materials, target stock entries are limited to those
        // materials so source and target rows can be paired. With no source materials, this filter
        // is left out entirely.
        DynamicObjectCollection souEntrys = this.getModel().getEntryEntity("sou_entry");
        Set<Object> ids=new HashSet<>(16);
        for(DynamicObject souEntry:souEntrys){
            DynamicObject material = souEntry.getDynamicObject("sou_mainmaterial");
            if(Objects.nonNull(material)){
                ids.add(material.getPkValue());
            }
        }
        if(!ids.isEmpty()){
            qFilters.add(new QFilter("stockentry.materielmasterid", "in", ids));
        } 
        DynamicObjectCollection tarEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tar_entry");
        // Target entries already on the grid are excluded. A tar_entryid of 0 is treated as an
        // empty row and skipped. The cast requires tar_entryid to hold a Long.
        Set<Object> entryIds=new HashSet<>(16);
        for(DynamicObject entry:tarEntry){
            Long o = (Long) entry.get("tar_entryid");
            if((Objects.nonNull(o))&&!o.equals(0L)){
                entryIds.add(o);
            }
        }
        if(!entryIds.isEmpty()){
            qFilters.add(new QFilter("stockentry.id", "not in", entryIds));
        }
        return qFilters;
    }
    /**点击批号时弹出批号主档档案
     * @param evt
     */
    private void souBatchNoClick(final EventObject evt) {

        final IDataModel model = this.getModel();
        String entityNum = "sou_entry";
        // The lot dialog works on the sou_entry row that currently has focus.
        showPageLotMainfileList(this, this.getView(), model, entityNum);
        
    }
    
    /**
     * 启用批号档案的,采用弹框的形式获取批号档案.
     * <p>
     * select lot main file dialog..
     */
    private void showPageLotMainfileList(final IFormPlugin form, final IFormView view, final IDataModel model, final String entityNum) {
        // lot main file is enable?
        if (this.isUseLotMainFile()) {
            // The dialog opens only when parameter INV0003 is on. The lot configuration is looked
            // up by bill type name, entry type name, the bill and the path
            // "sou_entry.sou_batchno". If no configuration is found, a tip is shown and nothing
            // opens.
            DynamicObject bill = model.getDataEntity();
            // The focused row index chosen here is read again by selectLotCloseCallBack, so the
            // result lands on the same row only if focus has not moved.
            int rowIndex = model.getEntryCurrentRowIndex(entityNum);
            // 当前表体行实例
            DynamicObject selectEntry = model.getEntryRowEntity(entityNum, rowIndex);
            String lotnumField = entityNum + "." + "sou_batchno";
            // 获取当前单据当前所点击的批号字段的属性信息
            String billtype = bill.getDataEntityType().getName();
            Set<DynamicObject> cfgDynamicObject =
                    (Set<DynamicObject>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
                        "getLotMainFileBillConfigByBillAndLotNum",
                        new Object[] { billtype, selectEntry.getDataEntityType().getName(), bill, lotnumField });
            if (cfgDynamicObject == null || cfgDynamicObject.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("未找到批号配置。", "MftOrderSelectLotMain_01", "bd-mpdm-business",
                    new Object[0]));
                return;
            }
            // The configuration set is copied into a list to take one element. With several
            // configurations, the set's iteration order decides which lotidfield is used.
            String lotidfield = new ArrayList<>(cfgDynamicObject).get(0).getString("lotidfield");
            // get filter by billform with lot.
            QFilter filter =(QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon","LotMainFileService", "getLotMainfFileFilterByLotnum",
                new Object[] { bill, selectEntry, lotnumField });
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("formId", SELECTLOT);
            paramMap.put("lotidfield", lotidfield);
            paramMap.put("lotnumField", lotnumField);
            // The filter is serialized so it can travel as a form parameter. A null filter from
            // the service is passed on as null.
            paramMap.put("filter", filter != null ? filter.toSerializedString() : null);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("showdata", "1");
            // The SELECTLOT callback id routes the dialog result to selectLotCloseCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(form, SELECTLOT));
            view.showForm(showParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "MftOrderSelectLotMain_0", "bd-mpdm-business",
                new Object[0]));
        }
    }
    private boolean isUseLotMainFile() {

        // Reads the switch ENABLE_LOT_MAIN_FILE from the application-level parameter form
        // sbs_scmcapplevelparam.
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", ENABLE_LOT_MAIN_FILE);
    }
    

    /**直送来源单据编号的点击弹框
     * @param evt
     */
    private void souBillnoClick(final EventObject evt) {

        // sourcebill must be set; a null value fails in getRealDyPkValue before the switch. Source
        // types other than the three cases open nothing.
        Object value = this.getModel().getValue("sourcebill");
        String sourceBill = (String) this.getRealDyPkValue(value);
        switch (sourceBill) {
        case "sfc_processreportbill":
            this.progressReportShowBill();
            break;
        case "pm_purorderbill":
            this.pmPurOrderShowBill();
            break;
        case "pom_mftorderreport":
            this.mftOrderReportShowBill();
            break;
            
        default:
            break;
        }
       
    }
    /**制造报工单的弹框
     * 
     */
    private void mftOrderReportShowBill() {

        // Uses the same filters that souBillNoPropertyChange uses for typed numbers, so a report
        // can be picked from the list exactly when it could be typed.
        List<QFilter> qFilters = getMftOrderReportFiliter();
        
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftorderreport",true);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // The callback id "pom_mftorderreport" sends the selection to mftReportColseCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "pom_mftorderreport");
        showParameter.setMultiSelect(true);
        // 设置closeCallBack
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("ismergerows", false);
        getView().showForm(showParameter);
    }
    /**获取制造报工单的过滤条件
     * @return
     */
    private List<QFilter> getMftOrderReportFiliter() {

        // org and inventorg are required header fields, and productdept is optional. The report
        // must still have qualified quantity left to put into stock. For example, qualifybsqty 10
        // with qualifywareqty 10 gives 10-10 = 0, so that entry is excluded. The linked
        // manufacturing entry must also have taskstatus D or B and directsend set to TRUE.
        List<QFilter> qFilters = new ArrayList<>();
        Object org = this.getModel().getValue("org");
        qFilters.add(new QFilter("org", "=", this.getRealDyPkValue(org)));
        Object inventOrg = this.getModel().getValue("inventorg");
        qFilters.add(new QFilter("sumentry.orgfield", "=", this.getRealDyPkValue(inventOrg)));
        Object productDept = this.getModel().getValue("productdept");
        if(Objects.nonNull(productDept)){
            qFilters.add(new QFilter("sumentry.producedept", "=", this.getRealDyPkValue(productDept)));
        }
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("ischargeoff", "=", Boolean.FALSE));
        qFilters.add(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
        qFilters.add(new QFilter("sumentry.qualifybsqty", ">", 0));
        qFilters.add(new QFilter("sumentry.qualifybsqty-sumentry.qualifywareqty", ">", 0));
        qFilters.add(new QFilter("sumentry.manufactureentryid.bizstatus", "=", "A"));
        List<String> strs=new ArrayList<>(16);
        strs.add("D");
        strs.add("B");
        qFilters.add(new QFilter("sumentry.manufactureentryid.taskstatus","in",strs));
        qFilters.add(new QFilter("sumentry.manufactureentryid.directsend", "=", Boolean.TRUE));
        // Report entries already on sou_entry are excluded so they cannot be added twice. Rows
        // whose id is null or 0 are skipped, and the cast requires sou_entryid to be a Long.
        DynamicObjectCollection souEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("sou_entry");
        Set<Object> entryIds=new HashSet<>(16);
        for(DynamicObject entry:souEntry){
            Long o = (Long) entry.get("sou_entryid");
            if((Objects.nonNull(o))&&!o.equals(0L)){
                entryIds.add(o);
            }
        }
        if(!entryIds.isEmpty()){
            qFilters.add(new QFilter("sumentry.id", "not in", entryIds));
        }
        return qFilters;
    }

    /**采购订单的弹框
     * 
     */
    private void pmPurOrderShowBill() {

        List<QFilter> qFilters =getPmPurOrderQFiliter();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pm_purorderbill",true);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // The callback id "pm_purorderbill" sends the selection to pmPurOrderBillCloseCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "pm_purorderbill");
        showParameter.setMultiSelect(true);
        showParameter.setCustomParam("ismergerows", false);
        // 设置closeCallBack
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
        
    }
    /**获取采购订单的过滤条件
     * @return
     */
    private List<QFilter> getPmPurOrderQFiliter() {

        // Both inventorg and supplier must be set. An order line qualifies only if its base
        // quantity is not yet fully joined downstream. For example, baseqty 50 with joinbaseqty 50
        // is excluded, while joinbaseqty 30 leaves 20 and passes. The header must be closestatus
        // A, and the line must be both unclosed and unterminated with status A.
        List<QFilter> qFilters = new ArrayList<>();
        //入库组织
        Object inventOrg = this.getModel().getValue("inventorg");
        qFilters.add(new QFilter("billentry.entryrecorg", "=", this.getRealDyPkValue(inventOrg)));
        //供应商--表头供应商
        Object supplier = this.getModel().getValue("supplier");
        qFilters.add(new QFilter("supplier", "=", this.getRealDyPkValue(supplier)));
        qFilters.add(new QFilter("billentry.baseqty-billentry.joinbaseqty", ">", 0));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("closestatus", "=", "A"));
        qFilters.add(new QFilter("billentry.rowclosestatus", "=", "A"));
        qFilters.add(new QFilter("billentry.rowterminatestatus", "=", "A"));
        // Order lines already on sou_entry are left out, with null or 0 ids ignored.
        DynamicObjectCollection souEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("sou_entry");
        Set<Object> entryIds=new HashSet<>(16);
        for(DynamicObject entry:souEntry){
            Long o = (Long) entry.get("sou_entryid");
            if((Objects.nonNull(o))&&!o.equals(0L)){
                entryIds.add(o);
            }
        }
        if(!entryIds.isEmpty()){
            qFilters.add(new QFilter("billentry.id", "not in", entryIds));
        }
        return qFilters;
    }
    /**生产汇报单的弹框
     * 
     */
    private void progressReportShowBill() {

        List<QFilter> qFilters = getProgressReportFiliter();
        
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sfc_processreportbill",true);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // The callback id "sfc_processreportbill" sends the selection to
        // progressReportColseCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "sfc_processreportbill");
        showParameter.setMultiSelect(true);
        showParameter.setCustomParam("ismergerows", false);
        // 设置closeCallBack
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**获取生产汇报单的过滤条件
     * @return
     */
    private List<QFilter> getProgressReportFiliter() {

        // Here inventorg is compared with the sub-entry field inwarehouseorg3, and productdept
        // with the header's productworkshop.workshoporg. An entry qualifies only when qualifyqty3
        // exceeds qualifiedinqty3; for example, 8 against 5 passes with 3 left. The sub-entry must
        // also have matertype3 equal to C and the linked manufacturing entry's directsend equal to
        // "1".
        List<QFilter> qFilters = new ArrayList<>();
        Object org = this.getModel().getValue("org");
        qFilters.add(new QFilter("org", "=", this.getRealDyPkValue(org)));
        Object inventOrg = this.getModel().getValue("inventorg");
        qFilters.add(new QFilter("sumentry.subentryentity1.inwarehouseorg3", "=", this.getRealDyPkValue(inventOrg)));
        Object productDept = this.getModel().getValue("productdept");
        if(Objects.nonNull(productDept)){
            qFilters.add(new QFilter("productworkshop.workshoporg", "=", this.getRealDyPkValue(productDept)));
        }
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("sumentry.warehousepoint", "=", Boolean.TRUE));
        qFilters.add(new QFilter("ischargeoff", "=", Boolean.FALSE));
        qFilters.add(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
        qFilters.add(new QFilter("sumentry.subentryentity1.qualifyqty3", ">", 0));
        qFilters.add(new QFilter("sumentry.subentryentity1.qualifyqty3-sumentry.subentryentity1.qualifiedinqty3", ">", 0));
        qFilters.add(new QFilter("sumentry.subentryentity1.matertype3", "=", "C"));
        qFilters.add(new QFilter("sumentry.manufactureentryid.bizstatus", "=", "A"));
        List<String> strs=new ArrayList<>(16);
        strs.add("D");
        strs.add("B");
        qFilters.add(new QFilter("sumentry.manufactureentryid.taskstatus","in",strs));
        qFilters.add(new QFilter("sumentry.manufactureentryid.directsend", "=", "1"));
        // Report entries already on sou_entry are left out, with null or 0 ids ignored.
        DynamicObjectCollection souEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("sou_entry");
        Set<Object> entryIds=new HashSet<>(16);
        for(DynamicObject entry:souEntry){
            Long o = (Long) entry.get("sou_entryid");
            if((Objects.nonNull(o))&&!o.equals(0L)){
                entryIds.add(o);
            }
        }
        if(!entryIds.isEmpty()){
            qFilters.add(new QFilter("sumentry.id", "not in", entryIds));
        }
        return qFilters;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closeEvent) {
        super.closedCallBack(closeEvent);
        // The action id is whatever string was given to the CloseCallBack when the dialog opened,
        // so every opener's id must have a case here.
        String actionId = closeEvent.getActionId();
        Object returnData = closeEvent.getReturnData();
        switch (actionId) {
        case "sfc_processreportbill":
            this.progressReportColseCallBack(returnData);
            break;
        case "pom_mftorderreport":
            this.mftReportColseCallBack(returnData);
            break;
        case SELECTLOT:
            this.selectLotCloseCallBack(returnData);
            break;
        case "pm_purorderbill":
            this.pmPurOrderBillCloseCallBack(returnData);
            break;
        case "pom_mftstock":
            this.pomMftstockCloseCallBack(returnData);
            break;
        default:
            break;
        }
        
    }

    private void mftReportColseCallBack(Object returnData) {

        // A null or empty selection is ignored. The selected entry primary keys go into a set, so
        // duplicates collapse.
        ListSelectedRowCollection rows=(ListSelectedRowCollection) returnData;
        if(Objects.nonNull(rows)&&(!rows.isEmpty())){
            Set<Object> entryIds = rows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toSet());
            this.fillSourceBillByData(entryIds,"pom_mftorderreport","sumentry",Boolean.FALSE);
        }
    }

    /**目标单据对应的单据关闭后赋值
     * @param returnData
     */
    private void pomMftstockCloseCallBack(final Object returnData) {

        // Takes the entry primary keys of the selected stock rows and fills tar_entry from them. A
        // null or empty selection changes nothing.
        ListSelectedRowCollection rows=(ListSelectedRowCollection) returnData;
        if(Objects.nonNull(rows)&&(!rows.isEmpty())){
            Set<Object> collect = rows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toSet());
            this.fillTarBillByData(collect,"pom_mftstock","stockentry",Boolean.FALSE);
       }
         
    }

    /**采购订单赋值
     * @param returnData
     */
    private void pmPurOrderBillCloseCallBack(final Object returnData) {

        // Same as the report callbacks: a null or empty selection is ignored.
        ListSelectedRowCollection rows=(ListSelectedRowCollection) returnData;
        if(Objects.nonNull(rows)&&(!rows.isEmpty())){
            Set<Object> collect = rows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toSet());
            this.fillSourceBillByData(collect,"pm_purorderbill","billentry",Boolean.FALSE);
       }
    }

    /**选中完批号档案后,带回批号及批号主档
     * @param returnData
     */
    private void selectLotCloseCallBack(final Object returnData) {
        // Only a Map result is used; any other return value, including null, changes nothing. The
        // lot number and lot id are written during init. Otherwise setting sou_batchno would run
        // souBatchNoPropertyChange, which clears sou_lot right after it is set. The two cells are
        // refreshed explicitly at the end.
        if (returnData instanceof Map<?, ?>) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("sou_entry");
            // 选中后的批号档案数据带回.
            Map<String, Object> lotAttr = (Map<String, Object>)returnData;
            this.getModel().beginInit();
            // 设置值的时候会触发propertyChange,循环调用方法.
            model.setValue("sou_batchno", lotAttr.get("lotnumber"), rowIndex);
            //给批号主档赋值
            model.setItemValueByID("sou_lot", lotAttr.get("lotid"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView("sou_lot",rowIndex);
            this.getView().updateView("sou_batchno",rowIndex);
        }
        
    }
    
    
    private void progressReportColseCallBack(Object returnData) {

        // A null or empty selection is ignored. The entry keys are deduplicated.
        ListSelectedRowCollection rows=(ListSelectedRowCollection) returnData;
        if(Objects.nonNull(rows)&&!rows.isEmpty()){
           Set<Object> entryIds = rows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toSet());
           this.fillSourceBillByData(entryIds,"sfc_processreportbill","sumentry",Boolean.FALSE);
        }
    }
    
    /**直送目标单据选单后的赋值逻辑
     * @param collect
     */
    private void fillTarBillByData(final Set<Object> collect,final String sourceBill,final String sourceEntry,boolean isPropertyChange){

        // The loader maps fields of the given source entry onto tar_entry and returns one
        // field-to-value map per row to write.
        EnhancedDataLoader enhancedDataLoader = new EnhancedDataLoader(sourceBill,sourceEntry,"pom_directdelbill","tar_entry");
        List<Map<String, Object>> maps = enhancedDataLoader.loadData(collect);
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tar_entry");
        // The first map overwrites the focused row after it is cleared. Each later map appends a
        // new row at the end and writes there. For example, focus on row 3 with three maps fills
        // row 3 and then two new last rows. With no maps, the focused row is simply left cleared.
        int entryCurrentRowIndex=this.getModel().getEntryCurrentRowIndex("tar_entry");
        this.getModel().beginInit();
        this.clearEntry("tar_entry", entryCurrentRowIndex);
        for(int i=0;i<maps.size();i++){
            if (i != 0) {
                // Rows are appended straight to the entity collection, and the setValue calls that
                // follow address them by index in that same collection.
                entrys.addNew();
                entryCurrentRowIndex = entrys.size() - 1;
            }
            Map<String, Object> propertyMap = maps.get(i);
            for(Map.Entry<String,Object> property:propertyMap.entrySet()){
                this.getModel().setValue(property.getKey(), property.getValue(), entryCurrentRowIndex);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(); 
    }
    /**来源单据选单后赋值逻辑
     * @param collect
     */
    private void fillSourceBillByData(final Set<Object> collect,final String sourceBill,final String sourceEntry,boolean isPropertyChange){
        // Follows the same row layout as fillTarBillByData: the focused row is cleared and reused,
        // and further maps append rows. The loaded maps are first passed to
        // GenEntryUtils.sencondDealResults together with the source form number.
        EnhancedDataLoader enhancedDataLoader = new EnhancedDataLoader(sourceBill,sourceEntry,"pom_directdelbill","sou_entry");
        List<Map<String, Object>> maps = enhancedDataLoader.loadData(collect);
        GenEntryUtils.sencondDealResults(maps,sourceBill);
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("sou_entry");
        int entryCurrentRowIndex=this.getModel().getEntryCurrentRowIndex("sou_entry");
        this.getModel().beginInit();
        this.clearEntry("sou_entry", entryCurrentRowIndex);
        for(int i=0;i<maps.size();i++){
            if (i != 0) {
                entrys.addNew();
                entryCurrentRowIndex = entrys.size() - 1;
            }
            Map<String, Object> propertyMap = maps.get(i);
            // sou_materialtype depends only on the source form: bd_materialmftinfo for the two
            // report types and bd_materialpurchaseinfo for purchase orders. Any sou_materialtype
            // in the loaded map is never written.
            if(StringUtils.equals("sfc_processreportbill", sourceBill)||StringUtils.equals("pom_mftorderreport", sourceBill)){
                this.getModel().setValue("sou_materialtype", "bd_materialmftinfo", entryCurrentRowIndex);
            }else if(StringUtils.equals("pm_purorderbill", sourceBill)){
                this.getModel().setValue("sou_materialtype", "bd_materialpurchaseinfo", entryCurrentRowIndex);
                
                //如果源单为采购订单,需要带入物料库存档案
                Object material = propertyMap.get("sou_mainmaterial");
                Object storeOrg = propertyMap.get("sou_storeorg");
                QFilter qf = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)storeOrg);
                qf.and("masterid", "=", material);
                DynamicObject materialIn = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo",qf.toArray());
                if(Objects.nonNull(materialIn)){
                    this.getModel().setValue("sou_materialinv", materialIn.getPkValue(), entryCurrentRowIndex);
                }
            }
            for(Map.Entry<String,Object> property:propertyMap.entrySet()){
                // sou_materialtype is always skipped; sou_billno is written back for typed and
                // picked numbers alike, as on the target side.
                if((("sou_materialtype").equals(property.getKey()))){
                	continue;
                	
                }else{
                	 this.getModel().setValue(property.getKey(), property.getValue(), entryCurrentRowIndex);
                }
                
            }
        }
        this.getModel().endInit();
        this.getView().updateView(); 
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    	// The order number and sequence columns of each grid open the same manufacturing order.
    	String fieldName = evt.getFieldName();
    	switch (fieldName) {
		case "sou_orderno":
		case "sou_orderseq":
			this.souOrderNoHyLinkClick(evt);
			break;
		case "tar_orderno":
		case "tar_orderseq":
			this.tarOrderNoHyLinkClick(evt);
			break;
		default:
			break;
		}
    }
    private void tarOrderNoHyLinkClick(final HyperLinkClickEvent evt) {

    	// tar_orderno holds a bill number, which is used to look up the pom_mftorder id. If no
    	// order has that number, order is null and order.get fails. The order opens in a new main
    	// tab in edit status.
    	String orderNo = (String) this.getModel().getValue("tar_orderno",evt.getRowIndex());
		if(StringUtils.isNotBlank(orderNo)){
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("pom_mftorder");
			DynamicObject order = QueryServiceHelper.queryOne("pom_mftorder", "id", new QFilter[] {new QFilter("billno", "=", orderNo)});
			Object id = order.get("id");
			showParameter.setPkId(id);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.EDIT);
			this.getView().showForm(showParameter);
		}
		
	}

	private void souOrderNoHyLinkClick(final HyperLinkClickEvent evt) {

		// Same as the target handler, but reads sou_orderno from the clicked source row.
		String orderNo = (String) this.getModel().getValue("sou_orderno",evt.getRowIndex());
		if(StringUtils.isNotBlank(orderNo)){
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("pom_mftorder");
			DynamicObject order = QueryServiceHelper.queryOne("pom_mftorder", "id", new QFilter[] {new QFilter("billno", "=", orderNo)});
			Object id = order.get("id");
			showParameter.setPkId(id);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.EDIT);
			this.getView().showForm(showParameter);
		}
		
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// automatch runs the matching engine, errordatadeal opens the related logs, and audit or
		// unaudit reload the bill with refresh.
		switch (operateKey) {
		case "automatch":
			this.autoMatchAfterDoOperation();
			break;
		case "errordatadeal":
			this.errordatadeal();
			break;
		case "audit":
		case "unaudit":
			this.getView().invokeOperation("refresh");
			break;
        default:
            break;
        }
	}
	private void errordatadeal() {
		String optypeFiledName="optype";
		String entityName="pom_directsend_log";
		// The delete filter holds only optype "C", so it removes those pom_directsend_log records
		// for every bill, not just this one.
		DeleteServiceHelper.delete(entityName,new QFilter(optypeFiledName,"=","C").toArray());
		Object id = this.getModel().getValue("id");
		String optype="A";
		// Picks which log type to show: "A" by default, or "B" when billstatus is "C". For
		// example, a bill with status C looks for this bill's logs with optype B.
		if("C".equalsIgnoreCase((String) this.getModel().getValue("billstatus"))){
			optype="B";
		}
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter("directdelbillid","=",id).and(optypeFiledName,"=",optype).toArray(), null, -1);
		if(!ids.isEmpty()){
			// One matching log opens directly in a new tab. Several open as a list limited to
			// their ids, with organization isolation off and the filter panels hidden. None only
			// refreshes the errordatadeal control.
			if(ids.size()==1){
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(entityName);
				showParameter.setPkId(ids.get(0));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(showParameter);
			}else{
				ListShowParameter showParam = new ListShowParameter();
				showParam.setBillFormId(entityName);
				showParam.setHasRight(true);
				showParam.setIsolationOrg(false);
				ListFilterParameter listFilter=new ListFilterParameter();
				listFilter.setFilter(new QFilter("id", "in", ids));
				showParam.setListFilterParameter(listFilter);
				showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParam.setShowFilter(false);
				showParam.setShowQuickFilter(false);
				showParam.setCustomParam("isshowtoolbarap", "yes");
				this.getView().showForm(showParam);
			}
		}else{
		    this.getView().updateView("errordatadeal");
		}
		
    }

    private void autoMatchAfterDoOperation() {
        // The source entry key depends on sourcebill: sumentry for both report types and billentry
        // for purchase orders, each paired with stockentry. Any other source builds no engine, but
        // the view is still refreshed. sourcebill must be set, or reading its primary key fails.
        DynamicObject value = (DynamicObject) this.getModel().getValue("sourcebill");
        String billName = (String) value.getPkValue();
		if(StringUtils.equals(billName, "sfc_processreportbill")){
			AutoMatchEnginee autoMatchEnginee = new AutoMatchEnginee("sumentry","stockentry",this.getView());
			autoMatchEnginee.loadData();
		}else if(StringUtils.equals(billName, "pom_mftorderreport")){
            AutoMatchEnginee autoMatchEnginee = new AutoMatchEnginee("sumentry","stockentry",this.getView());
            autoMatchEnginee.loadData();
		}else if(StringUtils.equals(billName, "pm_purorderbill")){
            AutoMatchEnginee autoMatchEnginee = new AutoMatchEnginee("billentry","stockentry",this.getView());
            autoMatchEnginee.loadData();
		}
		this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msg) {
        super.confirmCallBack(msg);
        String callBackId = msg.getCallBackId();
        // Only the checkContinue box is handled. Any result except No, not just Yes, runs the
        // automatch step again.
        if("checkContinue".equals(callBackId)){
            if(!MessageBoxResult.No.equals(msg.getResult())){
                this.autoMatchAfterDoOperation();
            }
        }
            
    }
    
	
}
