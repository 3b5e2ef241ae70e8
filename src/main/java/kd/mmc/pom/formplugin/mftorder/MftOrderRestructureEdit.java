/*
 * Runs the edit form of a restructure bill. It narrows F7 selection lists for many base-data
 * fields and, on field changes, fills dependent values: material to master and unit, supply org to
 * supplier, WBS to project, manufacturing version to BOM and route. It also fills the entry grids
 * from stock bills, BOM pickers and route imports. Control enters through platform events:
 * propertyChanged dispatches per field, beforeDoOperation validates and opens modal lists whose
 * results return in closedCallBack, and confirmCallBack finishes yes/no prompts. The page cache
 * holds state between these round trips, and quantity denominators and received base quantities
 * are recomputed whenever header quantities, materials or imported rows change.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.business.splitandrestruct.query.SplitResIdQuery;
import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteUtils;
import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.BomCompareUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.pom.business.orderrestructure.OrderRestructureService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 改制订单编辑页
 */
public class MftOrderRestructureEdit extends AbstractBillPlugIn implements ClickListener,RowClickEventListener, BeforeF7SelectListener{

	/**
	 * Used only by the two WBS F7 helpers, which log here when the WBS business service call
	 * throws.
	 */
	private static Log logger = LogFactory.getLog(MftOrderRestructureEdit.class);

	/**
	 * Each F7 filter in beforeF7Select only runs for controls registered here, so a new filtered
	 * field needs both a registration below and a branch in beforeF7Select. Every lookup is
	 * null-checked, so a layout without that key skips the registration instead of failing.
	 */
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// Click events arrive in click(); the batch-number keys registered at the end of this
		// method are the ones it handles.
		this.addClickListeners("pbordernumber","restructurtype");
		// Header configured-code fields; their F7 lists are limited to codes of the before/after
		// master material in configuredCodeBeforeF7Select.
		final BasedataEdit pbconfiguredcode = this.getView().getControl("pbconfiguredcode");
		if (pbconfiguredcode != null) {
			pbconfiguredcode.addBeforeF7SelectListener(this);
		}
		final BasedataEdit paconfiguredcode = this.getView().getControl("paconfiguredcode");
		if (paconfiguredcode != null) {
			paconfiguredcode.addBeforeF7SelectListener(this);
		}

		final BasedataEdit retmftmaterial = this.getView().getControl("retmftmaterial");
		if (retmftmaterial != null) {
			retmftmaterial.addBeforeF7SelectListener(this);
		}
		final BasedataEdit scrapmftmaterial = this.getView().getControl("scrapmftmaterial");
		if (scrapmftmaterial != null) {
			scrapmftmaterial.addBeforeF7SelectListener(this);
		}
		final BasedataEdit diffmftmaterial = this.getView().getControl("diffmftmaterial");
		if (diffmftmaterial != null) {
			diffmftmaterial.addBeforeF7SelectListener(this);
		}
		final BasedataEdit extmftmaterial = this.getView().getControl("extmftmaterial");
		if (extmftmaterial != null) {
			extmftmaterial.addBeforeF7SelectListener(this);
		}

		//明细配置代码
		final BasedataEdit retconfiguredcode = this.getView().getControl("retconfiguredcode");
		if (retconfiguredcode != null) {
			retconfiguredcode.addBeforeF7SelectListener(this);
		}

		final BasedataEdit scrapconfiguredcode = this.getView().getControl("scrapconfiguredcode");
		if (scrapconfiguredcode != null) {
			scrapconfiguredcode.addBeforeF7SelectListener(this);
		}
        
		//MTO需求转配送分录配置代码F7事件
		final BasedataEdit mrqconfiguredcode = this.getView().getControl("mrqconfiguredcode");
		if (mrqconfiguredcode != null) {
			mrqconfiguredcode.addBeforeF7SelectListener(this);
		}
		final BasedataEdit pamanuversion = this.getView().getControl("pamanuversion");
		if (pamanuversion != null) {
			pamanuversion.addBeforeF7SelectListener(this);
		}
		final BasedataEdit paprocessroute = this.getView().getControl("paprocessroute");
		if (paprocessroute != null) {
			paprocessroute.addBeforeF7SelectListener(this);
		}

		final BasedataEdit pabom = this.getView().getControl("pabom");
		if (pabom != null) {
			pabom.addBeforeF7SelectListener(this);
		}

		final BasedataEdit pbbom = this.getView().getControl("pbbom");
		if (pbbom != null) {
			pbbom.addBeforeF7SelectListener(this);
		}
		final BasedataEdit patransactiontype = this.getView().getControl("patransactiontype");
		if (patransactiontype != null) {
			patransactiontype.addBeforeF7SelectListener(this);
		}
		final BasedataEdit paproducedept = this.getView().getControl("paproducedept");
		if (paproducedept != null) {
			paproducedept.addBeforeF7SelectListener(this);
		}

		final BasedataEdit retsupplierid = this.getView().getControl("retsupplierid");
		if (retsupplierid != null) {
			retsupplierid.addBeforeF7SelectListener(this);
		}

		// 明细报废的供货货主
		final BasedataEdit scrapsupplierid = this.getView().getControl("scrapsupplierid");
		if (scrapsupplierid != null) {
			scrapsupplierid.addBeforeF7SelectListener(this);
		}
		// MTO需求转配送供货货主
		final BasedataEdit mrqsupplierid = this.getView().getControl("mrqsupplierid");
		if (mrqsupplierid != null) {
			mrqsupplierid.addBeforeF7SelectListener(this);
		}

		//供货库存组织
		final BasedataEdit retsupplyorgid = this.getView().getControl("retsupplyorgid");
		if (retsupplyorgid != null) {
			retsupplyorgid.addBeforeF7SelectListener(this);
		}

		// 明细报废的供货库存组织
		final BasedataEdit scrapsupplyorgid = this.getView().getControl("scrapsupplyorgid");
		if (scrapsupplyorgid != null) {
			scrapsupplyorgid.addBeforeF7SelectListener(this);
		}
		// 需求转配送供货组织F7事件
		final BasedataEdit mrqsupplyorgid = this.getView().getControl("mrqsupplyorgid");
		if (mrqsupplyorgid != null) {
			mrqsupplyorgid.addBeforeF7SelectListener(this);
		}
		final BasedataEdit tooprworkcenter = this.getView().getControl("tooprworkcenter");
		if (tooprworkcenter != null) {
			tooprworkcenter.addBeforeF7SelectListener(this);
		}
		BasedataEdit inwardeptEdit = this.getView().getControl("inwardept");
		if (inwardeptEdit != null) {
			inwardeptEdit.addBeforeF7SelectListener(this);
		}
		//项目和wbs
		BasedataEdit paWbs = this.getView().getControl("pawbs");
		if (paWbs != null) {
			paWbs.addBeforeF7SelectListener(this);
		}

		BasedataEdit pbwbs = this.getView().getControl("pbwbs");
		if (pbwbs != null) {
			pbwbs.addBeforeF7SelectListener(this);
		}
		BasedataEdit diffWbs = this.getView().getControl("diffwbs");
		if (diffWbs != null) {
			diffWbs.addBeforeF7SelectListener(this);
		}
		BasedataEdit extWbs = this.getView().getControl("extwbs");
		if (extWbs != null) {
			extWbs.addBeforeF7SelectListener(this);
		}

		BasedataEdit parestructuroprno = this.getView().getControl("parestructuroprno");// 拆分工序

		if(parestructuroprno != null) {
			parestructuroprno.addBeforeF7SelectListener(this);
		}

		//增加成本结转组织过滤
		BasedataEdit pacostwarehouse = (BasedataEdit)this.getView().getControl("pacostwarehouse");
		if (pacostwarehouse != null) {
			pacostwarehouse.addBeforeF7SelectListener(this);
		}

		final BasedataEdit pacostlocation = (BasedataEdit)this.getView().getControl("pacostlocation");
		if (pacostlocation != null) {
			pacostlocation.addBeforeF7SelectListener(this);
		}


		BasedataEdit pacostmaterial = (BasedataEdit)this.getView().getControl("pacostmaterial");
		if (pacostmaterial != null) {
			pacostmaterial.addBeforeF7SelectListener(this);
		}
		final BasedataEdit diffwarehouse = (BasedataEdit) this.getView().getControl("diffwarehouse");
		if (diffwarehouse != null) {
			diffwarehouse.addBeforeF7SelectListener(this);
		}
		// 仓位
		final BasedataEdit diffretlocation = (BasedataEdit) this.getView().getControl("diffretlocation");
		if (diffretlocation != null) {
			diffretlocation.addBeforeF7SelectListener(this);
		}
		
		final BasedataEdit extwarehouse = (BasedataEdit) this.getView().getControl("extwarehouse");
		if (extwarehouse != null) {
			extwarehouse.addBeforeF7SelectListener(this);
		}
		// 仓位
		final BasedataEdit extretlocation = (BasedataEdit) this.getView().getControl("extretlocation");
		if (extretlocation != null) {
			extretlocation.addBeforeF7SelectListener(this);
		}
		//改制前供货组织、仓库和仓位
		BasedataEdit pbsupplyorg = (BasedataEdit) this.getView().getControl("pbsupplyorg");
	    if (pbsupplyorg != null) {
	    	pbsupplyorg.addBeforeF7SelectListener(this);
	    }
	    BasedataEdit pbwarehouse = (BasedataEdit) this.getView().getControl("pbwarehouse");
	    if (pbwarehouse != null) {
	    	pbwarehouse.addBeforeF7SelectListener(this);
	    }

	    BasedataEdit pblocation = (BasedataEdit) this.getView().getControl("pblocation");
	    if (pblocation != null) {
	    	pblocation.addBeforeF7SelectListener(this);
	    }
	  		// Batch-number text fields of the diff and extra-feed entries; click() opens the lot
	  		// list for the entry that owns the clicked field.
	  		addClickListeners("diffbatchno");
	  		addClickListeners("extbatchno");	
	}

	/**
	 * Called once per new bill before binding, so the bill type chosen here is the initial value
	 * the user sees.
	 */
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		// The form id tells the two new-bill entry forms apart from the ordinary bill form; only
		// the former get the configured bill type.
		FormShowParameter showParameter = getView().getFormShowParameter();
		String formId = showParameter.getFormId();
        //根据系统配置调整单据类型
		if("pom_restructurbill_new".equals(formId) || "pom_restructurbill_work".equals(formId)) {
			// The system parameter holds a bill-type number, which is resolved to an id through
			// bos_billtype; when no bill type has that number nothing is changed.
			String pcBillType = ManuSysParameterUtil.getQmcSystemProp("pom_restructurbill_config","pom_restructurbill_new");
			DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{new QFilter("number", QCP.equals, pcBillType)});
			if(billType != null) {
				// startnewbill is read in propertyChanged: when true, changing paprocessroute or
				// parestructuroprno imports the route operations into toentryentity automatically.
				this.getModel().setValue("billtype", billType.getLong("id"));
				this.getModel().setValue("startnewbill", true);
			}
		} else{
			// On the ordinary form the route-compare import button is hidden, so route import on
			// this form only happens through the other paths.
			getView().setVisible(Boolean.FALSE, new String []{"routecompareimport"});
		}

	}

	/**
	 * Runs on each bind. It sets tab visibility from the after transaction type, fills
	 * cost-carryover fields once per page, and refreshes whether pblocation may be edited.
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		// The tab logic below is the same as the patransactiontype case of propertyChanged; when
		// no transaction type is set, neither branch runs and the tabs stay as laid out.
		DynamicObject dataEntity = getModel().getDataEntity();
		// 生产事务类型
		DynamicObject patransactiontype = dataEntity.getDynamicObject("patransactiontype");
		String type = dataEntity.getString("restructurtype");
		// With isprocedure false the target-process tab is hidden, so type "A" lands on the
		// restock tab instead; any other type lands on the source-process tab in both cases.
		Tab tab = (Tab) this.getView().getControl("tabap1");
		//隐藏或者显示目标工艺页签
		if(null!=patransactiontype&&!patransactiontype.getBoolean("isprocedure")) {
			//隐藏目标工艺页签
			getView().setVisible(Boolean.FALSE, new String []{"taroprpage"});
			//切换页签为展示
			if("A".equals(type)){
				tab.activeTab("restockpage");
			}else{
				tab.activeTab("srcoprpage");
			}
		}else if(null!=patransactiontype&&patransactiontype.getBoolean("isprocedure")) {
			//显示目标工艺页签
			getView().setVisible(Boolean.TRUE, new String []{"taroprpage"});
			//切换页签为展示
			if("A".equals(type)){
				tab.activeTab("taroprpage");
			}else{
				tab.activeTab("srcoprpage");
			}
		}
		// 首次加载时填充成本结转参数
		if(getPageCache().get("isFirst") == null && getModel().getValue("pborderentryid")!=null) {
			getPageCache().put("isFirst", "1");
			updateCostProperty();
		}
		// pbwarehouse may be empty, a DynamicObject or an id; lockLocationField copes with each.
		lockLocationField(getModel().getValue("pbwarehouse"));
	}

	/**
	 * Finds the after BOM for a master material and manufacturing version as of the bill date, or
	 * the current time when billdate is empty. The search is limited to the BOM types of the after
	 * transaction type. A missing result clears pabom, so the previous BOM never survives a failed
	 * lookup.
	 */
	private void setBomByExpandDate(DynamicObject pkmaterial, DynamicObject manuversion) {
		Date expendbomtime = (Date)getModel().getValue("billdate");
		if(expendbomtime == null) {
			expendbomtime = new Date();
		}

		// org is dereferenced below without a null check, so the header org must be set before a
		// product change reaches this method.
		DynamicObject org1 = (DynamicObject)getModel().getValue("org");

		DynamicObject transactiontype = (DynamicObject)getModel().getValue("patransactiontype");// 生产事务类型

		// Left null when there is no transaction type or it lists no BOM types, in which case the
		// lookup gets no type restriction.
		Set<Long> bomTypeIDSet = null;
		if(transactiontype != null) {
			DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if(CollectionUtils.isNotEmpty(bomtypes)) {
				bomTypeIDSet = new HashSet<>(16);
				for(DynamicObject dyn : bomtypes) {
					bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
				}
			}
		}

		// Fields read from the found BOM; wbs is requested here but not by queryBomAndSet.
		String selectProperties = "number,enable,id,ecn,type,version,wbs,yieldrate";
		String orderByStr = "";
		DynamicObject bom = null;
		// The many null arguments leave the other lookup criteria of getBomFromCache unset; only
		// material, org, version, BOM types and the expansion date take part.
		bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org1.getLong("id"), manuversion, bomTypeIDSet, null, null, null, null,
			null, null, expendbomtime, selectProperties, orderByStr);
		if(bom != null) {
			getModel().setValue("pabom", bom);
		} else {
			getModel().setValue("pabom", null);
		}

	}

	/**
	 * Only called when paconfiguredcode had no previous value. It keeps pabom only if the BOM
	 * carries the same configured code as the new value. A BOM without any configured code is
	 * always cleared, and a null new value leaves a configured BOM untouched.
	 */
	private void propChangeConfigCode(Object newValue) {
		DynamicObject bom = (DynamicObject)getModel().getValue("pabom");
		if(null==bom) {
			return;
		}
		// Example: BOM code id 5 and new code id 5 keeps the BOM; a new code id 7 clears it.
		DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
		if(null==configuredcode) {
			getModel().setValue("pabom", null);
			return;
		}else {
			if(null==newValue) {
				return;
			}
			Object newPkvalue=((DynamicObject) newValue).getPkValue();
			// The ids are compared with Long.equals, so equal values match even when they are
			// different boxed instances.
			if(!((Long)newPkvalue).equals((Long)configuredcode.getPkValue())) {
				getModel().setValue("pabom", null);
			}
		}
	}

	/**
	 * 改变事务类型
	 * @param cd
	 */
	private void propChangeTransactionType(ChangeData cd) {
		// Acts only when both old and new transaction types exist. The new one is reloaded from
		// cache so its bomtypes collection is complete before it is compared with the old set.
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();
		DynamicObject transactiontype = (DynamicObject)newValue;
		if(transactiontype != null) {
			long transId = (long)transactiontype.getPkValue();
			transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
			DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
			// When the field goes from empty to a type, nothing here runs and pabom is left as it
			// was.
			if(oldValue != null) {
				DynamicObjectCollection oldbomtype = ((DynamicObject)oldValue).getDynamicObjectCollection("bomtypes");
				// Clears only when the BOM type lists differ: one side empty and the other not, or
				// an old type missing from the new list. Example: old {1,2} to new {1,2,3} counts
				// as unchanged because compareBomtypes only checks old ⊆ new; old {1,2} to new {1}
				// counts as changed.
				if(CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)
						|| CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype)
						|| CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)
								&& !compareBomtypes(oldbomtype, newbomtype)) {
					// Once the lists differ, the current pabom survives only if its own type id is
					// among the new transaction type's BOM types.
					List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
					DynamicObject bom = (DynamicObject)getModel().getValue("pabom");
					if(null != bom) {
						if(!pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
							getModel().setValue("pabom", null);
						}
					}
				}
			}
		}
	}

	/**
	 * 比较BOM类型是否相同
	 * @param oldbomtypes
	 * @param newbomtypes
	 * @return
	 */
	private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {

		// One-way subset test: true when every old type id appears in the new list. Types added in
		// the new list do not make it false.
		List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
		for(DynamicObject oldBomType : oldbomtypes) {
			// fbasedataid_id is the base-data id column of each row in a multi-select base-data
			// collection such as bomtypes.
			if(!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Single entry point for field changes; each case adjusts dependent fields for one property.
	 * Cases that loop over changeArr handle batch changes across rows. Cases that use newValue,
	 * oldValue or entryindex act only on the first change of the set.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		String propertyName = e.getProperty().getName();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		ChangeData[] changeArr = e.getChangeSet();
		// Only the first ChangeData feeds newValue, oldValue and entryindex, so the cases using
		// them assume a single-row change.
		ChangeData cd = e.getChangeSet()[0];
		Object newValue = cd.getNewValue();
		Object oldValue =cd.getOldValue();
		// Row index of the changed cell; header fields report a row index that the entry-row cases
		// below do not rely on.
		int entryindex = cd.getRowIndex();//字段所在分录行号
		DynamicObject pborderentryid = (DynamicObject) getModel().getValue("pborderentryid");//订单分录
		// Read once before the switch, so the route-import cases see the flag as it was when the
		// change arrived.
		boolean startnewbill= dataEntity.getBoolean("startnewbill");
		switch(propertyName){
			case	"pbmftmaterial" :
				// A new before product invalidates everything taken from the previously chosen
				// production order, so master, unit and order-derived fields are reset and the
				// source process entry is emptied for each changed row.
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("pbmaterial", mftmaterial.get("masterid"));
						getModel().setValue("pbunit", mftmaterial.get("mftunit"));
					}
					// Clearing pborderentryid here means the received-quantity refresh after this
					// block finds no order entry and leaves those entry quantities unchanged.
					getModel().setValue("pbordernumber", null);
					getModel().setValue("pborderid", null);
					getModel().setValue("pbtransactiontype", null);
					getModel().setValue("pborderentryid", null);
					getModel().setValue("pbqty", null);
					getModel().setValue("pbmanuversion", null);
					getModel().setValue("pbprocessroute", null);
					getModel().setValue("pbproducedept", null);
					getModel().setValue("pbbom", null);
					getModel().setValue("pbconfiguredcode", null);
					getModel().setValue("pbtracknumber", null);
					getModel().setValue("pbauxproperty", null);
					// The source process rows came from the old order and are dropped so they
					// cannot be matched to the new product.
					getModel().deleteEntryData("srcentryentity");
				}
				// For restructure type "A" the before product must appear as a source-type "D" row
				// in mrqstockentry: existing "D" rows are updated in place, otherwise one row is
				// inserted with defaults.
				final String restructurtype1 = (String) getModel().getValue("restructurtype");
				if(null != newValue && StringUtils.equals("A", restructurtype1)) {

					// 获取MRP需求分录信息
					final DynamicObjectCollection mrqEntrys = getModel().getEntryEntity("mrqstockentry");
					boolean isExistFlag = false;
					// Every "D" row is updated, so when more than one exists they all get the same
					// material, unit, supply org and aux property.
					for(final DynamicObject mrqEntry : mrqEntrys) {
						String mrqsourcetype = mrqEntry.getString("mrqsourcetype");
						if(StringUtils.equals("D", mrqsourcetype)) {
							isExistFlag = true;

							// These writes go through the entry object rather than
							// getModel().setValue, so the grid is refreshed explicitly with
							// updateView at the end of each row.
							mrqEntry.set("mrqmftmaterial", newValue);
							DynamicObject masterid = ((DynamicObject) newValue).getDynamicObject("masterid");
							mrqEntry.set("mrqmaterial", masterid);
							mrqEntry.set("mrqbaseunitid", masterid.get("baseunit"));
							mrqEntry.set("mrqsupplyorgid", ((DynamicObject) newValue).get("supplyorgunitid"));
							mrqEntry.set("mrqauxpropertyid", getModel().getValue("pbauxproperty"));
							// 供货库存组织
							DynamicObject mrqsupplyorgid = mrqEntry.getDynamicObject("mrqsupplyorgid");

							DynamicObject mrqsupplierid = mrqEntry.getDynamicObject("mrqsupplierid");

							String mrqsupplymode = mrqEntry.getString("mrqsupplymode");

							// The supplier is only filled when empty and the supply mode is
							// "bos_org"; it comes from the accounting org that
							// queryAccountingByInventory finds for the row's supply org.
							if(null == mrqsupplierid && StringUtils.equals("bos_org", mrqsupplymode)) {
								mrqsupplierid = OrderRestructureService.queryAccountingByInventory(mrqsupplyorgid);
									mrqEntry.set("mrqsupplierid", mrqsupplierid);
								}
							getView().updateView();
							}

					}

					// No "D" row existed: a new one is inserted at the top with numerator pbqty,
					// denominator parestructurqty, ratio 100, process sequence "1", operation
					// "10", supply mode "bos_org" and issue mode "A".
					if(!isExistFlag) {
						// insertEntryRow returns the index of the new row; the index-bearing
						// setValue calls below write into that row.
						int index = getModel().insertEntryRow("mrqstockentry", 0);
						getModel().setValue("mrqmftmaterial", newValue, index);
						getModel().setValue("mrqsourcetype", "D", index);
						getModel().setValue("mrqqtynumerator", getModel().getValue("pbqty"), index);
						getModel().setValue("mrqqtydenominator", getModel().getValue("parestructurqty"), index);
						getModel().setValue("mrqqtytype", "A", index);
						getModel().setValue("mrquseratio", java.math.BigDecimal.valueOf(100), index);
						getModel().setValue("mrqprocessseq", "1", index);
						getModel().setValue("mrqoprno", "10", index);
						getModel().setValue("mrqsupplymode", "bos_org", index);// 供货方式默认库存组织
						getModel().setValue("mrqissuemode", "A", index);// 领料方式默认整单领料

						// 物料及基本单位
						DynamicObject masterid = ((DynamicObject) newValue).getDynamicObject("masterid");
						getModel().setValue("mrqmaterial", masterid, index);
						getModel().setValue("mrqbaseunitid", masterid.get("baseunit"), index);

						// 供货库存组织
						DynamicObject mrqsupplyorgid =
								((DynamicObject) newValue).getDynamicObject("supplyorgunitid");
						getModel().setValue("mrqsupplyorgid", mrqsupplyorgid, index);

						DynamicObject mrqsupplierid = OrderRestructureService.queryAccountingByInventory(mrqsupplyorgid);
						getModel().setValue("mrqsupplierid", mrqsupplierid, index);

						getModel().setValue("mrqauxpropertyid", getModel().getValue("pbauxproperty"), index);
					}
				}
				//刷新已领数量
				setAllRetReceivedbaseqty();
				//刷新基数
				setAllQtyDenominator();
				break;
			// A new after product re-derives master material and unit and then looks up pabom
			// again for the current manufacturing version through setBomByExpandDate.
			case "pamftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("pamaterial", mftmaterial.get("masterid"));
						getModel().setValue("paunit", mftmaterial.get("mftunit"));
						DynamicObject manuversion = (DynamicObject)getModel().getValue("pamanuversion");
						// 重新设置BOM
						setBomByExpandDate(mftmaterial.getDynamicObject("masterid"), manuversion);
					}
				}
				break;
			// Copies master material and base unit into the changed return rows, then recomputes
			// the received base quantity of the current row against the before order's stock bill.
			case "retmftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("retmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
						DynamicObject material = mftmaterial.getDynamicObject("masterid");
						getModel().setValue("retmaterialunitid", material.get("baseunit"), changedata.getRowIndex());
					}
				}
				// Received quantities are measured against stock issued for the before order
				// entry; with no order entry chosen, the quantity is left as it was.
				if(null != pborderentryid){
					// The stock bill is queried on each such event; setRetReceivedbaseqty then
					// matches the row's material, parent operation, operation number and
					// configured code against it.
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty",
						"retconfiguredcode", stockBill);
				}
				break;
			// Same as the return-entry case, plus the material's inventory info computed from the
			// header org and the master material.
			case "diffmftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("diffmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
						DynamicObject material = mftmaterial.getDynamicObject("masterid");
						getModel().setValue("diffmaterialunitid", material.get("baseunit"), changedata.getRowIndex());
						// 库存属性
						getModel().setValue("diffmaterielinv",
								MaterialInvInfoHelper.getMaterialInvInfo(dataEntity.getDynamicObject("org"),
										material),// 生产组织
								changedata.getRowIndex());
					}
				}
				if(null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "diffmftmaterial", "diffoprparent", "diffoprno", "diffreceivedbaseqty",
							"diffconfiguredcode", stockBill);
				}
				break;
			// Extra-feed rows get master, base unit and inventory info only; unlike return, diff
			// and scrap rows, no received quantity is computed for them.
			case "extmftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("extmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
						DynamicObject material = mftmaterial.getDynamicObject("masterid");
						getModel().setValue("extmaterialunitid", material.get("baseunit"), changedata.getRowIndex());
						// 库存属性
						getModel().setValue("extmaterielinv",
								MaterialInvInfoHelper.getMaterialInvInfo(dataEntity.getDynamicObject("org"),
										material),// 生产组织
								changedata.getRowIndex());
					}
				}
				break;
			// Parent operation and operation number are part of the match key used by
			// calReceivedBaseQty, so changing either recomputes the row's received quantity.
			case "retoprparent":
				if(null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty",
						"retconfiguredcode", stockBill);
				}
				break;
			case	"retoprno" :
				if(null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty",
						"retconfiguredcode", stockBill);
				}
				break;

			// Scrap rows follow the same rules as return rows, only with the scrap field keys.
			case "scrapmftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata =changeArr[idx];
					DynamicObject mftmaterial= (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("scrapmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
						DynamicObject material = mftmaterial.getDynamicObject("masterid");
						getModel().setValue("scrapmaterialunit", material.get("baseunit"), changedata.getRowIndex());
					}
				}
				if(null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty",
						"scrapconfiguredcode", stockBill);
				}
				break;
			case "scrapoprno":
				if( null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty",
						"scrapconfiguredcode", stockBill);
				}
				break;
			case "scrapoprparent":
				if( null != pborderentryid){
					DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));

					setRetReceivedbaseqty(entryindex, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty",
						"scrapconfiguredcode", stockBill);
				}
				break;
			// Requirement rows only take master material and base unit from the new manufacturing
			// material.
			case "mrqmftmaterial":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject mftmaterial = (DynamicObject)changedata.getNewValue();
					if(null != mftmaterial && null != mftmaterial.get("masterid")){
						getModel().setValue("mrqmaterial", mftmaterial.get("masterid"), changedata.getRowIndex());
						DynamicObject material = mftmaterial.getDynamicObject("masterid");
						getModel().setValue("mrqbaseunitid", material.get("baseunit"), changedata.getRowIndex());
					}
				}
				break;
			// Parent operation values that are not positive digit strings are reverted; the
			// default when the old value is invalid too is "1".
			case "diffoprparent":
				resetNonIntegerValue(changeArr, propertyName, "diffoprno");
				break;
			// Operation numbers must be digits and strictly greater than the largest valid number
			// in the rows above. Example: rows above hold 10 and 20; entering 15 gives 15 <= 20
			// and is reverted with a tip, while 30 is accepted. The loop stops at the first
			// rejected row.
			case "diffoprno":
				for(int idx = 0; idx < changeArr.length; idx++){
					int rowIndex = changeArr[idx].getRowIndex();
					String newTooprNo = (changeArr[idx].getNewValue()).toString();
					if(!StringUtils.isNotEmpty(newTooprNo) || !newTooprNo.matches("\\d+")){
						getView().getModel().setValue("diffoprno", changeArr[idx].getOldValue(), rowIndex);
						getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0",
								"bd-mpdm-formplugin", new Object[0]));
						break;
					}
					int i = Integer.parseInt(newTooprNo);
					// getMaxTooprno only looks at earlier rows, so ordering is enforced against
					// rows above the edited row, never below it.
					int maxTooprno = getMaxTooprno(rowIndex, propertyName);
					if(i <= maxTooprno){
						getView().getModel().setValue("diffoprno", changeArr[idx].getOldValue(), rowIndex);
						getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0",
								"bd-mpdm-formplugin", new Object[0]));
						break;
					}
				}
				// A second pass through resetNonIntegerValue reverts values that isInteger
				// rejects, such as "0", falling back to "10" when the old value is also invalid.
				resetNonIntegerValue(changeArr, propertyName, "diffoprno");
				break;
			// Same ordering rule as diffoprno, applied to the extra-feed entry's operation
			// numbers.
			case "extoprno":
				for(int idx = 0; idx < changeArr.length; idx++){
					int rowIndex = changeArr[idx].getRowIndex();
					String newTooprNo = (changeArr[idx].getNewValue()).toString();
					if(!StringUtils.isNotEmpty(newTooprNo) || !newTooprNo.matches("\\d+")){
						getView().getModel().setValue("extoprno", changeArr[idx].getOldValue(), rowIndex);
						getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0",
								"bd-mpdm-formplugin", new Object[0]));
						break;
					}
					int i = Integer.parseInt(newTooprNo);
					int maxTooprno = getMaxTooprno(rowIndex, propertyName);
					if(i <= maxTooprno){
						getView().getModel().setValue("extoprno", changeArr[idx].getOldValue(), rowIndex);
						getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0",
								"bd-mpdm-formplugin", new Object[0]));
						break;
					}
				}
				resetNonIntegerValue(changeArr, propertyName, "extoprno");
				break;
			// Extra-feed parent operations follow the same revert rule as diffoprparent.
			case "extoprparent":
				resetNonIntegerValue(changeArr, propertyName, "extoprno");
				break;
			//供货方式改变，带出供货货主
			case "retsupplymode":
				// A supply-mode change picks the first id from getSupplierIds as the default
				// owner; when that list is empty (mode not "bos_org" or no supply org) the
				// existing supplier is kept.
				final String retsupplymode = (String) getModel().getValue("retsupplymode",entryindex);
				final DynamicObject retsupplyorgid = (DynamicObject) getModel().getValue("retsupplyorgid",entryindex);
				final ArrayList<Object> retsuppliers= getSupplierIds(retsupplymode,retsupplyorgid);
				if(!retsuppliers.isEmpty()) {
					getModel().setValue("retsupplierid", retsuppliers.get(0), entryindex);
				}
				break;

				// Scrap and requirement rows take their default supplier the same way as return
				// rows.
				case "scrapsupplymode":
					final String scrapsupplymode = (String) getModel().getValue("scrapsupplymode",entryindex);
					final DynamicObject scrapsupplyorgid = (DynamicObject) getModel().getValue("scrapsupplyorgid",entryindex);
					final ArrayList<Object> scrapsuppliers= getSupplierIds(scrapsupplymode,scrapsupplyorgid);
					if(!scrapsuppliers.isEmpty()) {
						getModel().setValue("scrapsupplierid", scrapsuppliers.get(0), entryindex);
					}
					break;
				case "mrqsupplymode":
					final String mrqsupplymode = (String) getModel().getValue("mrqsupplymode",entryindex);
					final DynamicObject mrqsupplyorgid = (DynamicObject) getModel().getValue("mrqsupplyorgid",entryindex);
					final ArrayList<Object> mrqsuppliers= getSupplierIds(mrqsupplymode,mrqsupplyorgid);
					if(!mrqsuppliers.isEmpty()) {
						getModel().setValue("mrqsupplierid", mrqsuppliers.get(0), entryindex);
					}
					break;

			// The new type is already in the model while the prompt is shown. The old value is
			// kept in the page cache so confirmCallBack("restructurtypeconfirm") can either clear
			// the pa/pb fields and entries or put the old type back.
			case "restructurtype":
				if (!newValue.equals(oldValue)) {
					getPageCache().put("restructurtypePageCacheOld", oldValue.toString());

					final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("restructurtypeconfirm");
					this.getView().showConfirm(
							ResManager.loadKDString("切换改制类型将会清空页面信息，是否继续?", "MftOrderRestructureEdit_0", "mmc-pom-formplugin"),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				}
				break;
			// Swaps the chosen BOM for the full cached object, so later reads of its type or
			// configured code find data that a lightweight F7 value may lack.
			case "pbbom":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject bom = (DynamicObject)changedata.getNewValue();
					if(null != bom){
						bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
						getModel().setValue("pbbom", bom);
					}
				}
				break;
			// The after BOM brings its aux property into paauxproperty; clearing the BOM clears
			// the aux property. A change of paauxproperty between two non-null values in turn
			// re-queries the BOM.
			case "pabom":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject bom = (DynamicObject)changedata.getNewValue();
					bom = bom == null ? null : MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
					if(null != bom){
						getModel().setValue("pabom", bom);
						getModel().setValue("paauxproperty", bom.get("auxproperty"));
					}else{
						getModel().setValue("paauxproperty", null);
					}
				}
				break;
			// Filling the code for the first time keeps pabom only when it matches through
			// propChangeConfigCode; changing from one code to another always clears pabom.
			case "paconfiguredcode":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					if(null == oldValue){
						propChangeConfigCode(changedata.getNewValue());
					}else{
						getModel().setValue("pabom", null);
					}
				}
				break;
			// Runs the BOM-type check first, then sets tab visibility and the active tab with the
			// same rules as afterBindData.
			case "patransactiontype":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject patransactiontype1 = (DynamicObject)changedata.getNewValue();
					// propChangeTransactionType compares this change's old and new values, so it
					// sees the transaction type before and after this edit.
					propChangeTransactionType(changedata);

					String type = (String) getModel().getValue("restructurtype");
					final Tab tab = (Tab) this.getView().getControl("tabap1");
					if(null!=patransactiontype1&&!patransactiontype1.getBoolean("isprocedure")) {
						//隐藏目标工艺页签
						getView().setVisible(Boolean.FALSE, new String []{"taroprpage"});
						if("A".equals(type)){
							tab.activeTab("restockpage");
						}else{
							tab.activeTab("srcoprpage");
						}
					}else if(null!=patransactiontype1&&patransactiontype1.getBoolean("isprocedure")) {
						//显示目标工艺页签
						getView().setVisible(Boolean.TRUE, new String []{"taroprpage"});
						//切换页签为展示
						if("A".equals(type)){
							tab.activeTab("taroprpage");
						}else{
							tab.activeTab("srcoprpage");
						}
					}
				}
				break;
			// Both quantities feed calQtyDenominator, so every return, scrap, diff and extra-feed
			// row's denominator is recomputed.
			case "pbcanrestructurqty":
			case "pbrestructurqty":
				// 数量改变重算基数
				setAllQtyDenominator();
				break;
			case "paauxproperty":
				// The BOM is looked up again only when switching between two different non-null
				// aux properties, compared by id string; setting or clearing the aux property does
				// not trigger it.
				if(null!=newValue&&null!=oldValue&&!((DynamicObject)newValue).getString("id").equals(((DynamicObject)oldValue).getString("id"))) {
					queryBomAndSet();
				}
				break;
			// Mirrors the pbmftmaterial case: the before aux property is copied into every
			// source-type "D" requirement row, then the view is refreshed because the writes
			// bypass the model.
			case "pbauxproperty":
				final DynamicObjectCollection entrys = getModel().getEntryEntity("mrqstockentry");
				for (final DynamicObject mrqEntry : entrys){
					if(StringUtils.equals("D", mrqEntry.getString("mrqsourcetype"))){
						mrqEntry.set("mrqauxpropertyid", newValue);
					}
				}
				getView().updateView();
				break;
			// The transaction-type F7 is filtered by business type, so a new business type clears
			// the transaction type rather than keep one that may not belong to it.
			case "pabiztype":
				// 清空生产事务类型
				getModel().setValue("patransactiontype", null);
				break;
			case "paprocessroute":
				// Only on new-bill forms (startnewbill) and only for a non-empty route; the import
				// splits at the currently chosen split operation and first asks before replacing
				// existing target rows.
				if(startnewbill&&newValue!=null) {
					final String parestructuroprno = getPaRestructurOprno();
					doImporttoentryentity(null, newValue, parestructuroprno);
				}
				break;
			case "pamanuversion":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					propChangeManuVersion(changedata);
				}
				break;
			// A cleared split operation becomes "0", the same default that getPaRestructurOprno
			// uses.
			case "parestructuroprno":
				//拆分工序改变时被触发
				String parestructuroprno = "0";
				if(newValue!=null) {
					final DynamicObject parestructuroprnoDyn = (DynamicObject) newValue;
					parestructuroprno = parestructuroprnoDyn.getString("oprno");
				}
				// The split operation object is passed as the route argument; importRouteEntry
				// looks it up in pdm_route and, when no route has that id, falls back to the
				// header route.
				if(startnewbill) {
					doImporttoentryentity(null, newValue, parestructuroprno);
				}
				break;
			// For rows whose change type is not "A", the storage-point flag is exclusive among
			// rows with change type "B", "C" or blank: every other such row is set to false. Rows
			// of type "A" are neither changed nor considered.
			case "tostoragepoint":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata =changeArr[idx];
					String rowchangetype = (String)getModel().getValue("tochangetype", changedata.getRowIndex());
					if(!"A".equals(rowchangetype)){
						// The writes run inside beginInit/endInit, so clearing other rows' flags
						// does not trigger this case again for each of them; the grid is then
						// refreshed by hand.
						getModel().beginInit();
						getModel().setValue("tostoragepoint", changedata.getNewValue(), changedata.getRowIndex());
						final DynamicObjectCollection entryEntity = getModel().getEntryEntity("toentryentity");
						for(int j=0;j<entryEntity.size();j++){
							String changetype =  (String)getModel().getValue("tochangetype", j);
							if(j!=changedata.getRowIndex() &&
									(Arrays.asList(new String[] {"B","C"}).contains(changetype)
											|| StringUtils.isBlank(changetype))){
								getModel().setValue("tostoragepoint", false, j);
							}
						}
						getModel().endInit();
						this.getView().updateView("toentryentity");
					}
				}
				break;
			// Copies the operation name into the description; clearing the operation leaves the
			// old description.
			case "tooproperation":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject tooproperation = (DynamicObject)changedata.getNewValue();
					if(null != tooproperation){
						getModel().setValue("tooprdescription", tooproperation.getString("name"), changedata.getRowIndex());
					}
				}
				break;
			// Workshop and work center depend on the operation org, so both are cleared silently
			// inside init and the row is redrawn.
			case "tooprorg":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					getModel().beginInit();
					getModel().setValue("tooprworkshop", null, changedata.getRowIndex());
					getModel().setValue("tooprworkcenter", null, changedata.getRowIndex());
					getModel().endInit();
					this.getView().updateView("toentryentity", changedata.getRowIndex());
				}
				break;
			// A work center brings its workshop and process control strategy; the machining type
			// is read from the strategy reloaded from mpdm_proctrlstrategy, since the reference on
			// the work center may not carry promode.
			case "tooprworkcenter":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					final DynamicObject oprworkcenter = (DynamicObject)changedata.getNewValue();
					if(null != oprworkcenter){
						final DynamicObject workShop = oprworkcenter.getDynamicObject("workshop");
						getModel().setValue("tooprworkshop", workShop, changedata.getRowIndex());
						DynamicObject processStrategy = oprworkcenter.getDynamicObject("processstrategy");
						getModel().setValue("tooprctrlstrategy", processStrategy, changedata.getRowIndex());
						if(processStrategy != null) {
							processStrategy = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
							getModel().setValue("tomachiningtype", processStrategy.get("promode"),
									changedata.getRowIndex());
						}

					}
				}
				break;
			// A strategy brings machining type (promode) and inspection type (checkmethod);
			// clearing the strategy clears only the machining type.
			case "tooprctrlstrategy":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					DynamicObject oprctrlstrategy = (DynamicObject)changedata.getNewValue();
					if(null != oprctrlstrategy){
						getModel().setValue("tomachiningtype", oprctrlstrategy.get("promode"), changedata.getRowIndex());
						this.getView().getModel().setValue("toinspectiontype", oprctrlstrategy.get("checkmethod"),
								changedata.getRowIndex());
					}else{
						getModel().setValue("tomachiningtype", null, changedata.getRowIndex());
					}
				}
				break;
			// A supply org picks the first of getSupplierIds as supplier; clearing the org clears
			// the supplier. Requirement and return rows follow the same rule.
			case "scrapsupplyorgid":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					final DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
					if(null != supplyorgid){
						final String supplymode = (String) getModel().getValue("scrapsupplymode", changedata.getRowIndex());
						ArrayList<Object> array = getSupplierIds(supplymode,supplyorgid);
						if(!array.isEmpty()) {
							getModel().setValue("scrapsupplierid", array.get(0), changedata.getRowIndex());
						}
					}else{
						getModel().setValue("scrapsupplierid", null, changedata.getRowIndex());
					}
				}
				break;
			case "mrqsupplyorgid":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					final DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
					if(null != supplyorgid){
						final String supplymode = (String) getModel().getValue("mrqsupplymode", changedata.getRowIndex());
						ArrayList<Object> array = getSupplierIds(supplymode,supplyorgid);
						if(!array.isEmpty()) {
							getModel().setValue("mrqsupplierid", array.get(0), changedata.getRowIndex());
						}
					}else{
						getModel().setValue("mrqsupplierid", null, changedata.getRowIndex());
					}
				}
				break;

			case "retsupplyorgid":
				for(int idx = 0; idx < changeArr.length; idx++){
					ChangeData changedata = changeArr[idx];
					final DynamicObject supplyorgid = (DynamicObject)changedata.getNewValue();
					if(null != supplyorgid){
						final String supplymode = (String) getModel().getValue("retsupplymode", changedata.getRowIndex());
						ArrayList<Object> array = getSupplierIds(supplymode,supplyorgid);
						if(!array.isEmpty()) {
							getModel().setValue("retsupplierid", array.get(0), changedata.getRowIndex());
						}
					}else{
						getModel().setValue("retsupplierid", null, changedata.getRowIndex());
					}
				}
				break;
			// The WBS brings its project into the header project field.
			case "pawbs":
				if(newValue!=null&&!"0".equals(newValue.toString())){
					DynamicObject paWbs = (DynamicObject)newValue;
					getModel().setValue("pabdproject",paWbs.get("project"));
				}
				break;
			case "pbwbs":
				if(newValue!=null&&!"0".equals(newValue.toString())){
					DynamicObject pbwbs = (DynamicObject)newValue;
					getModel().setValue("pbbdproject",pbwbs.get("project"));
				}
				break;
			case "diffwbs":
				if(newValue!=null&&!"0".equals(newValue.toString())){
					DynamicObject diffWbs = (DynamicObject)newValue;
					getModel().setValue("diffbdproject",diffWbs.get("project"),entryindex);
				}
				break;
			case "extwbs":
				if(newValue!=null&&!"0".equals(newValue.toString())){
					DynamicObject extWbs = (DynamicObject)newValue;
					getModel().setValue("extbdproject",extWbs.get("project"),entryindex);
				}
				break;
			// The WBS is kept only while its project number matches the new project; otherwise it
			// is cleared. The return ends the handler early, which has the same effect as break
			// because nothing follows the switch.
			case "pabdproject":
				if(getModel().getValue("pawbs")!=null){
					DynamicObject paWbs = (DynamicObject)getModel().getValue("pawbs");
					if(newValue!=null&&StringUtils.equals(((DynamicObject)newValue).getString("number"),paWbs.getString("project.number"))){
						return;
					}
					getModel().setValue("pawbs",null);
				}
				break;
			// Same project/WBS consistency rule for the before-side fields.
			case "pbbdproject":
				if(getModel().getValue("pbwbs")!=null){
					DynamicObject pbWbs = (DynamicObject)getModel().getValue("pbwbs");
					if(newValue!=null&&StringUtils.equals(((DynamicObject)newValue).getString("number"),pbWbs.getString("project.number"))){
						return;
					}
					getModel().setValue("pbwbs",null);
				}
				break;
			// Entry-level version of the same rule, applied to the changed row of the diff entry.
			case "diffbdproject":
				if(getModel().getValue("diffwbs",entryindex)!=null){
					DynamicObject diffWbs = (DynamicObject)getModel().getValue("diffwbs",entryindex);
					if(newValue!=null&&StringUtils.equals(((DynamicObject)newValue).getString("number"),diffWbs.getString("project.number"))){
						return;
					}
					getModel().setValue("diffwbs",null,entryindex);
				}
				break;
			// Extra-feed version of the project/WBS rule.
			case "extbdproject": if(getModel().getValue("extwbs",entryindex)!=null){
				DynamicObject extWbs = (DynamicObject)getModel().getValue("extwbs",entryindex);
				if(newValue!=null&&StringUtils.equals(((DynamicObject)newValue).getString("number"),extWbs.getString("project.number"))){
					return;
				}
				getModel().setValue("extwbs",null,entryindex);
			}

				break;
			//供货组织修改清空供货仓库
			case "pbsupplyorg":
				getModel().setValue("pbwarehouse",null);
				break;
			case "pbwarehouse":
				// A location belongs to its warehouse, so it is cleared, and pblocation is enabled
				// only when the new warehouse uses locations.
				getModel().setValue("pblocation",null);
				lockLocationField(newValue);
				break;
			default:
				break;
		}
	}

	/**
	 * 工序号/父项工序非正整数时，恢复为原值，原值也不合法时取默认值
	 */
	private void resetNonIntegerValue(ChangeData[] changeArr, String propertyName, String oprNoKey) {
		// For each change whose new value fails isInteger, it chooses the old value if that is
		// valid, else "10" for operation-number fields and "1" for parent fields. Example: parent
		// "2" changed to "x" goes back to "2"; operation "abc" with no valid old value becomes
		// "10".
		for(int idx = 0; idx < changeArr.length; idx++){
			ChangeData changedata = changeArr[idx];
			if(!isInteger(changedata.getNewValue())){
				Object val;
				if(isInteger(changedata.getOldValue())){
					val = changedata.getOldValue();
				}else if(oprNoKey.equals(propertyName)){
					val = "10";
				}else{
					val = "1";
				}
				// Reference comparison: it only skips writing when val is the very object already
				// in newValue.
				if(val != changedata.getNewValue()){
					getView().getModel().setValue(propertyName, val, changedata.getRowIndex());
				}
			}
		}
	}

	/**
	 * True when the value's text is made only of digits and is not exactly "0". Examples: "20" and
	 * "007" are true; "0", "-5" and "1.5" are false; null is false.
	 */
	public static boolean isInteger(Object str) {
		if(str != null && !"0".equals(str.toString())){
			// The pattern is compiled again on each call.
			final Pattern pattern = Pattern.compile("[0-9]*");
			return pattern.matcher(str.toString()).matches();
		}
		return false;
	}

	/**
	 *
	 * @endEdit:根据当前rowIndex的值，获取之前工序最大值
	 */
	public int getMaxTooprno(int rowIndex, String propertyName){
		// Scans rows 0 to rowIndex-1 of the given field, skips values that are not all digits, and
		// returns the largest number, or 0 when none qualify. Example: earlier rows "10", "x",
		// "30" give 30.
		int maxTooprno = 0;
		for(int i = 0; i < rowIndex; i++){
			String tooprno = getView().getModel().getValue(propertyName, i).toString();
			if (!StringUtils.isNotEmpty(tooprno) || !tooprno.matches("\\d+")) {
				continue;
			}
			maxTooprno = Math.max(maxTooprno, Integer.parseInt(tooprno));
		}
		return maxTooprno;
	}

	/**
	 * 更新成本参数
	 */
	private void updateCostProperty() {
		// Fills the cost-carryover org, warehouse, location and material from the creating org's
		// fmm_defaultorg record. Without such a record only pacostorg is derived, from the org's
		// own inventory or accounting role.
		DynamicObject org =(DynamicObject) getView().getModel().getValue("org");//创建组织
		//生产组织不为空
		if (org != null) {
			//依据生产组织，查找默认组织设置
			DynamicObject orgProperty =
					BusinessDataServiceHelper.loadSingleFromCache("fmm_defaultorg", new QFilter[] {new QFilter("createorg",
							QCP.equals, org.getLong("id"))});
			if (orgProperty != null) {
				getView().getModel().setValue("pacostorg", orgProperty.getDynamicObject("costsetorg"));
				// The cost location is only filled for a warehouse that uses locations; otherwise
				// pacostlocation keeps its value.
				DynamicObject warehouse = orgProperty.getDynamicObject("costwarehouse");
                getView().getModel().setValue("pacostwarehouse", warehouse);
				if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
					getView().getModel().setValue("pacostlocation", orgProperty.getDynamicObject("costlocation"));
					
				}
				getView().getModel().setValue("pacostmaterial", orgProperty.getDynamicObject("materiel"));
			} else {
				// Without a default-org record the org is reloaded from bos_org and assumed to
				// exist; its inventory and accounting flags decide how pacostorg is found.
				final DynamicObject mftOrg = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"), "bos_org");
				// An inventory org is its own cost org; an accounting org, or the company found
				// for a non-accounting org, is passed to SplitResIdQuery.getOrgForFormDefValue to
				// get the cost org.
				if(mftOrg.getBoolean("fisinventory")) {
					getView().getModel().setValue("pacostorg", org);
				}else if(mftOrg.getBoolean("fisaccounting")) {
					long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"), "10", "05", "toorg");
					getView().getModel().setItemValueByID("pacostorg", id);
				}else {
					// This branch is reached only for orgs that are not accounting orgs, so
					// getSettleOrgIdByMftOrg goes through the company lookup.
					Long accountId = getSettleOrgIdByMftOrg(mftOrg);

					long id = SplitResIdQuery.getOrgForFormDefValue(accountId, "10", "05", "toorg");
					getView().getModel().setItemValueByID("pacostorg", id);
				}
			}
		}
	}

	/**
	 * Returns the org's own id when it is an accounting org; otherwise the id of the company that
	 * OrgUnitServiceHelper.getCompanyByOrg returns, or 0 when that map is null or empty.
	 */
	private Long getSettleOrgIdByMftOrg(DynamicObject mftOrg) {
		Long settleOrgId=0L;
		if(mftOrg.getBoolean("fisaccounting")) {
			settleOrgId=mftOrg.getLong("id");
		}else {
			final Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg.getLong("id"), Boolean.FALSE,
				Boolean.TRUE);
			settleOrgId=(Long) (map != null && !map.isEmpty() ? map.get("id") : 0L);
		}
		return settleOrgId;
	}

	/**
	 *
	 * @return：获取拆分工序值
	 */
	private String getPaRestructurOprno() {
		// "0" means no split operation is chosen; importRouteEntry passes it on to
		// RestructurManftechRouteUtils.setToEntryentity unchanged.
		String parestructuroprno = "0";
		if(getModel().getValue("parestructuroprno")!=null){
			final DynamicObject parestructuroprnoDyn = (DynamicObject) getModel().getValue("parestructuroprno");
			parestructuroprno = parestructuroprnoDyn.getString("oprno");
		}
		return parestructuroprno;
	}

	/**
	 * Takes the field keys as parameters, so one method serves return, diff and scrap rows. Rows
	 * without a manufacturing material keep their previous received quantity; otherwise
	 * calReceivedBaseQty computes it from the material id, parent operation, operation number and
	 * configured code matched against stockBill.
	 */
	private void setRetReceivedbaseqty(int entryindex, String mftMaterialEntity, String oprParentEntity,
			String oprNoEntity, String receivedBaseQtyEntity, String configureCodeEntity, DynamicObject stockBill) {
		BigDecimal receivedBaseQty = BigDecimal.ZERO;
		final DynamicObject mftMaterial = (DynamicObject) getModel().getValue(mftMaterialEntity, entryindex);
		final String oprParent = (String) getModel().getValue(oprParentEntity, entryindex);
		final String oprNo = (String) getModel().getValue(oprNoEntity, entryindex);
		final DynamicObject configureCode = (DynamicObject) getModel().getValue(configureCodeEntity, entryindex);
		if (null != mftMaterial) {
			receivedBaseQty = OrderRestructureService.calReceivedBaseQty(mftMaterial.getLong("id"), oprParent, oprNo,
				configureCode, stockBill);
			getModel().setValue(receivedBaseQtyEntity, receivedBaseQty, entryindex);
		}
	}

	/**
	 * Refreshes received base quantities in every return and scrap row from a single stock-bill
	 * query; does nothing when no before order entry is chosen.
	 */
	private void setAllRetReceivedbaseqty() {
		DynamicObject pborderentryid = (DynamicObject) getModel().getValue("pborderentryid");
		if(null != pborderentryid){
			DynamicObject stockBill = OrderRestructureService.queryMftStockForReceivedBaseQty(pborderentryid.getLong("id"));
			DynamicObjectCollection retEntrys = getModel().getEntryEntity("retstockentry");
			for (DynamicObject retEntry : retEntrys) {
				// seq is 1-based and setValue needs the 0-based row index; example: seq 3 is row
				// 2. This assumes seq follows the grid order.
				int index = retEntry.getInt("seq") - 1;
				setRetReceivedbaseqty(index, "retmftmaterial", "retoprparent", "retoprno", "retreceivedbaseqty",
					"retconfiguredcode", stockBill);
			}
			DynamicObjectCollection scrapEntrys = getModel().getEntryEntity("scrapstockentry");
			for (DynamicObject scrapEntry : scrapEntrys) {
				int index = scrapEntry.getInt("seq") - 1;
				setRetReceivedbaseqty(index, "scrapmftmaterial", "scrapoprparent", "scrapoprno", "scrapreceivedbaseqty",
					"scrapconfiguredcode", stockBill);
			}
		}
	}

	/**
	 * Re-finds the after BOM when the aux property changes: same material, version, bill-date and
	 * BOM-type rules as setBomByExpandDate, plus a match on paauxproperty. pamftmaterial and org
	 * must be set, since both are dereferenced without checks.
	 */
	private void queryBomAndSet() {
		final DynamicObject material = (DynamicObject) getModel().getValue("pamftmaterial");
		final  DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
		final  DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");

		final DynamicObject manuversion = (DynamicObject) getModel().getValue("pamanuversion");
		Date expendbomtime = (Date)getModel().getValue("billdate");
		if(expendbomtime == null) {
			expendbomtime = new Date();
		}
		final DynamicObject org1 = (DynamicObject) getModel().getValue("org");
		final DynamicObject transactiontype = (DynamicObject) getModel().getValue("patransactiontype");// 生产事务类型
		Set<Long> bomTypeIDSet = null;
		if(transactiontype != null) {
			final DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if(CollectionUtils.isNotEmpty(bomtypes)) {
				bomTypeIDSet = new HashSet<>(16);
				for(final DynamicObject dyn : bomtypes) {
					bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
				}
			}
		}
		final DynamicObject auxproperty = (DynamicObject) getModel().getValue("paauxproperty");
		final String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
		final String orderByStr="";
		DynamicObject bom = null;
		// This getBomFromCache overload takes the aux property as its last argument.
		bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org1.getLong("id"), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr,auxproperty);
		// A found BOM is written by primary key; the pabom case then reloads the full object and
		// copies its aux property.
		if (bom != null) {
			getModel().setValue("pabom", bom.getPkValue());
		}else{
			// The page-cache flag "isIgnoreChangeListener" is set to true around clearing pabom
			// and reset to false afterwards.
			getPageCache().put("isIgnoreChangeListener","true");
			getModel().setValue("pabom", null);
			getPageCache().put("isIgnoreChangeListener","false");
		}
	}

	/**
	 * Handles two prompts: the restructure-type switch raised in propertyChanged, and the route
	 * re-import raised in doImporttoentryentity.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("restructurtypeconfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// All resets happen inside beginInit/endInit, so the per-field handlers in
				// propertyChanged do not run for each cleared field.
				getModel().beginInit();
				// Every property of pom_restructurbill whose key starts with "pb" or "pa" is
				// cleared, except the three plan times and the business type. A new header field
				// with one of these prefixes is therefore also wiped on a type switch unless it is
				// added to this exclusion list.
				final Set<String> set = OrderRestructureService.getAllProperties("pom_restructurbill");
				for(final String fields : set){
					if(StringUtils.equals("paplanpreparetime", fields)
							|| StringUtils.equals("paplanendtime", fields)
							|| StringUtils.equals("paplanbegintime", fields)
							|| StringUtils.equals("pabiztype", fields)){
						continue;
					}
					if(fields.startsWith("pb") || fields.startsWith("pa")){
						getModel().setValue(fields, null);
					}
				}
				//重置比例100
				getModel().setValue("pacostratio", 100);
				// The three stock entries fed by the old type's imports are emptied, together with
				// the two process entries.
				getModel().deleteEntryData("srcentryentity");
				getModel().deleteEntryData("toentryentity");
				getModel().deleteEntryData("retstockentry");
				getModel().deleteEntryData("scrapstockentry");
				getModel().deleteEntryData("mrqstockentry");
				getView().updateView();
				getModel().endInit();
			}else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				// On "No" the old type is restored from the page cache inside init, so the
				// restructurtype case does not prompt again for the restore.
				final String restructurtypePageCache = getPageCache().get("restructurtypePageCacheOld");
				if (null != restructurtypePageCache) {
					getModel().beginInit();
					getModel().setValue("restructurtype", restructurtypePageCache);
					getView().updateView();
					getModel().endInit();
				}
			}
			// Whichever answer was given, the active tab follows the resulting type: "A" opens the
			// target-process tab, anything else the source-process tab.
			final String restructurtype = (String)getModel().getValue("restructurtype");
			//切换页签
			//获取页签容器，才做显示
			final Tab tab = (Tab) this.getView().getControl("tabap1");
			if("A".equals(restructurtype)){
				tab.activeTab("taroprpage");
			}else{
				tab.activeTab("srcoprpage");
			}
		}else if("routecompareimport".equalsIgnoreCase(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
			getModel().deleteEntryData("toentryentity");
			final String parestructuroprno = getPaRestructurOprno();
			importRouteEntry(null, getModel().getValue("paprocessroute"), parestructuroprno);
		}
	}

	/**
	 * Runs before the platform executes a form operation; setting cancel stops the platform's own
	 * handling. newtoentry is done entirely here, the import operations are checked here, and
	 * their pickers open later in afterDoOperation or closedCallBack.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		final FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if("newtoentry".equals(operateKey)){
			// The operation is cancelled at the end, so this row is the only one added and the
			// platform does not add a second.
			getModel().createNewEntryRow("toentryentity");
			// Index of the new row; the loop scans the rows above it.
			int rows = getModel().getEntryRowCount("toentryentity") - 1;
			String oprnonum = "";
			// Takes the operation number of the last earlier row whose parent is "1" and that has
			// a number.
			for(int i = 0; i < rows; i++){
				String oprno = (String) getModel().getValue("tooprno", i);
				String oprparent = (String) getModel().getValue("tooprparent", i);
				if(StringUtils.isNotBlank(oprno) && "1".equals(oprparent)){
					oprnonum = oprno;
				}
			}
			if(StringUtils.isNotBlank(oprnonum)){
				// Next multiple of ten after that number. Example: "25" gives 25/10 = 2, +1 = 3,
				// so 30; "30" gives 40; a non-numeric value becomes 0 through NumberUtils.toInt
				// and gives 10.
				int num = (int)Math.floor(NumberUtils.toInt(oprnonum) / 10) + 1;
				getModel().setValue("tooprno", num * 10, rows);
			}else{
				getModel().setValue("tooprno", 10, rows);
			}
			// The operation unit comes from the after route when one is set, otherwise from the
			// after product unit.
			DynamicObject processroute = (DynamicObject) getModel().getValue("paprocessroute");
			if(null != processroute){
				getModel().setValue("tooprunit", processroute.get("unit"), rows);
			}else{
				getModel().setValue("tooprunit", getModel().getValue("paunit"), rows);
			}
			args.setCancel(true);
		}
		// Stock-based imports open a pom_mftstock list; the chosen rows come back to
		// closedCallBack under the same operation key.
		if ("scrapstockimport".equals(operateKey) || "retstockimport".equals(operateKey)
				|| "diffstockimport".equals(operateKey)) {
			chooseStock(args, operateKey);
		}
		// BOM-based imports are checked here and opened in afterDoOperation only if the operation
		// succeeds. Every failed check shows its own error and cancels, and the checks continue
		// after a cancel, so several errors can appear together.
		if ("retbomimport".equals(operateKey) || "mrqbomimport".equals(operateKey) || "scrapbomimport".equals(operateKey)
				|| "diffbomimport".equals(operateKey)) {
			String restructurtype = (String) getModel().getValue("restructurtype");
			// Type "B" needs a positive before quantity and a before product; type "A" needs a
			// positive after quantity and an after product. Both quantities must hold a value,
			// since compareTo is called on them directly.
			if(StringUtils.equals("B",restructurtype)) {
				BigDecimal pbrestructurqty = (BigDecimal)getModel().getValue("pbrestructurqty");
				if(pbrestructurqty.compareTo(BigDecimal.ZERO) <= 0) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("本次改制数量不允许为空，请修改。", "MftOrderRestructureEdit_2", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
				}
				DynamicObject pbmftmaterial = (DynamicObject)getModel().getValue("pbmftmaterial");
				if(null==pbmftmaterial) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("改制前产品不允许为空，请修改。", "MftOrderRestructureEdit_3", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}else if(StringUtils.equals("A",restructurtype)) {
				BigDecimal parestructurqty = (BigDecimal)getModel().getValue("parestructurqty");
				if(parestructurqty.compareTo(BigDecimal.ZERO) <= 0) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("改制数量不允许为空，请修改。", "MftOrderRestructureEdit_4", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
				}
				DynamicObject pamftmaterial = (DynamicObject)getModel().getValue("pamftmaterial");
				if(null==pamftmaterial) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("改制后产品不允许为空，请修改。", "MftOrderRestructureEdit_5", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
					}
			}
			// The requirement import expands the after BOM, so pabom and the after product must be
			// set.
			if ("mrqbomimport".equals(operateKey)) {
				DynamicObject pabom = (DynamicObject)getModel().getValue("pabom");
				if(null==pabom) {
					this.getView().showErrorNotification(ResManager.loadKDString("改制后bom不允许为空，请修改。", "MftOrderRestructureEdit_6", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
				}
				DynamicObject pamftmaterial = (DynamicObject)getModel().getValue("pamftmaterial");
				if(null==pamftmaterial) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("改制后产品不允许为空，请修改。", "MftOrderRestructureEdit_5", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
					}
			}else if("retbomimport".equals(operateKey) || "scrapbomimport".equals(operateKey) || "diffbomimport".equals(operateKey)) {
				// Return, scrap and diff imports expand the before BOM; the diff import also needs
				// the after transaction type, whose BOM expansion config afterDoOperation passes
				// on.
				DynamicObject pbbom = (DynamicObject)getModel().getValue("pbbom");
				if(null==pbbom) {
					this.getView().showErrorNotification(ResManager.loadKDString("改制前bom不允许为空，请修改。", "MftOrderRestructureEdit_1", "mmc-pom-formplugin", new Object[0]));
					args.setCancel(true);
				}
				if("diffbomimport".equals(operateKey) && getModel().getValue("patransactiontype") == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("改制后生产事务类型不能为空。", "MftOrderRestructureEdit_19", "bd-mpdm-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
		// Passes args so that a missing route cancels the operation; if target rows already exist
		// the user is asked before they are replaced.
		if("routecompareimport".equals(operateKey)){
			final String parestructuroprno = getPaRestructurOprno();
			doImporttoentryentity(args, null, parestructuroprno);
		}
	}

	/**
	 * @param args
	 * @param newValue
	 * @param parestructuroprno
	 */
	private void doImporttoentryentity(BeforeDoOperationEventArgs args,Object newValue, String parestructuroprno) {
		// With target-process rows present, the user must confirm. The answer comes back in
		// confirmCallBack under "routecompareimport", which re-imports from the header route. With
		// no rows, the import runs at once.
		DynamicObjectCollection toentryentity = getModel().getEntryEntity("toentryentity");
		if(!toentryentity.isEmpty()) {
			ConfirmCallBackListener confirmCallBacks =
					new ConfirmCallBackListener("routecompareimport", this);
			String tipMsg = String.format(ResManager.loadKDString("改制后工艺分录已存在数据，是否重新引入？",
					"MftOrderRestructureEdit_21", "mmc-pom-formplugin", new Object[0]));
			getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		}else {
			// args is non-null only when called from the button; the property-change paths pass
			// null together with the new value.
			importRouteEntry(args, newValue, parestructuroprno);
		}
	}

	private void importRouteEntry(BeforeDoOperationEventArgs args, Object newValue, String parestructuroprno) {
		// No header route means nothing to import: an error is shown, and the button path also
		// cancels its operation.
		if(getModel().getValue("paprocessroute") == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("工艺路线为空。", "MftOrderRestructureEdit_18", "mmc-pom-formplugin", new Object[0]));
			if(args!=null) {
				args.setCancel(true);
			}
			return;
		}
		DynamicObject paprocessroute=null;
		// The button path always reads the header route; event paths use the value handed in.
		if(args!=null) {// 触发按钮
			paprocessroute = (DynamicObject) getModel().getValue("paprocessroute");
		}else {
			paprocessroute = (DynamicObject) newValue;
		}
		if(paprocessroute==null) {
			return;
		}
		// Reloads the full pdm_route record, since the F7 value may not carry the operation rows
		// that setToEntryentity needs.
		paprocessroute = BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
		// When the passed object's id is not a route, the header route is loaded instead.
		if(paprocessroute==null) {
			paprocessroute = (DynamicObject )getModel().getValue("paprocessroute");
			if(paprocessroute!=null) {
				paprocessroute =
						BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
			}
		}
		if(paprocessroute==null) {
			return;
		}
		// 0 stands for no before order entry; in that case no manufacturing tech record is looked
		// up and setToEntryentity receives null.
		Long orderEntryId=0L;
		if(getModel().getValue("pborderentryid")!=null) {
			final DynamicObject pborderentryidDyn = (DynamicObject) getModel().getValue("pborderentryid");
			orderEntryId = (Long) pborderentryidDyn.getPkValue();
		}
		DynamicObject manftech =null;
		if(Long.compare(orderEntryId, 0L)!=0) {
			manftech = RestructurManftechRouteUtils.getManftechByOrderEntryId(orderEntryId);
		}
		// Fills toentryentity from the route, the before order's manufacturing tech record and the
		// split operation number, then redraws the grid.
		RestructurManftechRouteUtils.setToEntryentity(getModel(),manftech,paprocessroute,parestructuroprno);
		this.getView().updateView("toentryentity");
	}

	/**
	 * A before order entry must be chosen first, since every stock list is filtered by it. The
	 * action key is carried in the CloseCallBack so closedCallBack knows which entry the chosen
	 * rows go into.
	 */
	private void chooseStock(BeforeDoOperationEventArgs args, String action) {
		final DynamicObject srcOrderEntryDyn = (DynamicObject) getModel().getValue("pborderentryid");
		if (null == srcOrderEntryDyn) {
			this.getView().showErrorNotification(
				ResManager.loadKDString("请先选择改制前生产工单分录信息。", "MftOrderRestructureEdit_7", "mmc-pom-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		final ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftstock", false);
		// The diff import builds its own filters through BomCompareUtils; the return and scrap
		// imports only limit rows to this order entry.
		if ("diffstockimport".equals(action)) {
			BomCompareUtils.genShowFiltersForDiffStockImport(showParameter, srcOrderEntryDyn);
		} else {
			genShowFilters(showParameter, srcOrderEntryDyn);
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setMultiSelect(true);
		final CloseCallBack closeCallBack = new CloseCallBack(this, action);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Appends to the list's existing filters, so filters set elsewhere on showParameter stay in
	 * force.
	 */
	private void genShowFilters(ListShowParameter showParameter, DynamicObject srcOrderEntryDyn) {
		final List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
		if (null != srcOrderEntryDyn) {
			filters.add(new QFilter("orderentryid", QCP.equals, srcOrderEntryDyn.getLong("id")));
		}
	}

	/**
	 * Checks a newly chosen manufacturing version and then copies its BOM and route. A failed
	 * check shows a tip, clears pamanuversion and stops before anything is copied. Clearing the
	 * version copies nothing and leaves BOM and route as they are.
	 */
	private void propChangeManuVersion(ChangeData cd) {
		final Object newValue = cd.getNewValue();
		if (newValue != null) {
			final DynamicObject manuversion = (DynamicObject) newValue;
			// The full version record is loaded, since the bom and processroute references are
			// needed here.
			final DynamicObject versionData = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
			final DynamicObject versionBom = (DynamicObject) versionData.get("bom");
			final DynamicObject versionProcessroute = (DynamicObject) versionData.get("processroute");
			final DynamicObject mftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");
			final DynamicObject org = (DynamicObject) getModel().getValue("org");
			final DynamicObject transtype = (DynamicObject) getModel().getValue("patransactiontype");
			// The BOM-type check only runs when both a transaction type and a version BOM exist.
			if (null != transtype && null != versionBom) {
				final boolean checkresult = checkManuVersionBOMType(transtype, versionBom);
				if (!checkresult) {
					this.getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
						"MftOrderRestructureEdit_9", "mmc-pom-formplugin", new Object[0]));
					getModel().setValue("pamanuversion", null);
					return;
				}
			}
			final DynamicObject route = (DynamicObject) versionData.get("processroute");
			// The version's route must pass the same filter as the route F7, so a version cannot
			// bring in a route the user could not have picked directly.
			final QFilter routeQfilter = getProcessRouteFilter(mftmaterial, org);
			if (null != route) {
				final boolean checkroute = checkManuVersionRoute(route, routeQfilter);
				if (!checkroute) {
					this.getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。",
						"MftOrderRestructureEdit_10", "mmc-pom-formplugin", new Object[0]));
					getModel().setValue("pamanuversion", null);
					return;
				}
			}
			// The version BOM is only taken when its enable flag is "1"; otherwise pabom is
			// cleared.
			if (null != versionBom) {
				final DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
				if (null != bom) {
					final String bomEnable = bom.getString("enable");
					if (StringUtils.equals("1", bomEnable)) {
						getModel().setValue("pabom", bom);
					} else {
						getModel().setValue("pabom", null);
					}
				}
			}

			// The same enable rule applies to the route; route and versionProcessroute both come
			// from the version's processroute field.
			if (null != versionProcessroute) {
				final DynamicObject processroute = MsProcessRouteQueryHelper.getDataCacheByID(versionProcessroute.get("id"));
				if (null != processroute) {
					final String processrouteEnable = processroute.getString("enable");
					if (StringUtils.equals("1", processrouteEnable)) {
						getModel().setItemValueByID("paprocessroute", null == route ? null : route.getPkValue());
					} else {
						getModel().setValue("paprocessroute", null);
					}
				}
			}

		}
	}

	/*
	 * constructor QFilter return result.
	 */
	private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
		// Builds the route filter shared by the route F7 and the manufacturing-version check:
		// routes visible to the org in pdm_route, status "C", and of processtype "A" for this
		// product's master, "B" for one of its material control groups, or "C".
		final QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
		final QFilter typeA = new QFilter("processtype", QCP.equals, "A");
		final QFilter typeB = new QFilter("processtype", QCP.equals, "B");
		final QFilter typeC = new QFilter("processtype", QCP.equals, "C");
		// Reloaded from cache to be sure masterid and mftcontrolentry are present.
		mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
		final DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
		final QFilter materialFilter = new QFilter("material.id", QCP.equals, bdmaterial.getPkValue());
		final DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
		final List<Long> grouplist = new ArrayList<Long>();
		for (final DynamicObject group : materialgroup) {
			grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
		}
		// The return values of the and/or calls below are discarded, so this relies on
		// QFilter.and/or adding to the receiver in place.
		final QFilter result = orgqFilter.and(new QFilter("status", QCP.equals, "C"));
		final QFilter processTypeFilter = typeA.and(materialFilter);
		// The group condition is only added when the material has control groups.
		if (grouplist.size() > 0) {
			processTypeFilter.or(typeB.and(new QFilter("materialgroup", QCP.in, grouplist)));
		}
		processTypeFilter.or(typeC);
		result.and(processTypeFilter);
		return result;
	}

	/**
	 * True only when the version BOM's type is among the transaction type's BOM types; false when
	 * the transaction type lists none or the BOM has no type.
	 */
	private boolean checkManuVersionBOMType(DynamicObject transtype, DynamicObject versionBom) {
		final DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID((long) transtype.getPkValue());
		final DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
		if (CollectionUtils.isEmpty(transbomtypes)) {
			return false;
		}

		final DynamicObject bomload = MsBomQueryHelper.getDataCacheByID((long) versionBom.getPkValue());
		final DynamicObject bomtype = bomload.getDynamicObject("type");

		if (bomtype!=null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
			return true;
		}
		return false;
	}

	private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
		// True when a pdm_route with the version route's id also satisfies routeFilter.
		final QFilter qFilter = new QFilter("id", QCP.equals, (long) versionRoute.getPkValue());
		return QueryServiceHelper.exists("pdm_route", new QFilter[] {qFilter, routeFilter});
	}

	/**
	 * Receives the rows chosen in the stock list or the maps returned by the BOM query/compare
	 * forms, keyed by the action id that opened them, and adds them to the matching entry.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if ("scrapstockimport".equals(closedCallBackEvent.getActionId())
				|| "retstockimport".equals(closedCallBackEvent.getActionId())
				|| "diffstockimport".equals(closedCallBackEvent.getActionId())) {
			// Cancelling the list returns no rows and nothing is imported.
			final ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if(rows!= null && !rows.isEmpty()) {
				// The selected stock entry ids; a set so a row chosen twice is imported once.
				final Set<Long> stockEntryIds = new HashSet<>(10);
				for (final ListSelectedRow listSelectedRow : rows) {
					final Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
					if (null != pkValue) {
						stockEntryIds.add(Long.parseLong(pkValue.toString()));
					}
				}
				final String stockEntityId = "pom_mftstock";
				// Loads one stock bill whose stockentry contains the chosen ids; only its rows
				// whose ids were chosen go into the map.
				final DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(stockEntityId,
					StockCulUtils.selectStockProperties("pom_mftstock"),
					new QFilter[] { new QFilter("stockentry.id", "in", stockEntryIds) });
				if(null!=stockBill) {
					final Map<String, DynamicObject> stockEntryMap = new HashMap<>(16);
					final DynamicObjectCollection stockentrys = stockBill.getDynamicObjectCollection("stockentry");
					for(final DynamicObject stockentry : stockentrys) {
						if(stockEntryIds.contains(stockentry.getLong("id"))) {
							// The map key is "importFromStock:" plus the stock entry id.
							stockEntryMap.put("importFromStock:" + stockentry.getString("id"), stockentry);
						}
					}

					if("retstockimport".equals(closedCallBackEvent.getActionId()) ) {
						// The service adds rows inside init, so per-field handlers do not run for
						// them; quantities are recomputed once afterwards.
						getModel().beginInit();
						OrderRestructureService.addRetstockentryFromStock(getModel(), stockEntryMap);
						getModel().endInit();
						getView().updateView("retstockentry");
						setAllRetReceivedbaseqty();
						//更新基数
						setAllQtyDenominator();
					}else if("scrapstockimport".equals(closedCallBackEvent.getActionId()) ) {
						getModel().beginInit();
						OrderRestructureService.addScrapStockentryFromStock(getModel(), stockEntryMap);
						getModel().endInit();
						getView().updateView("scrapstockentry");
						setAllRetReceivedbaseqty();
						setAllQtyDenominator();
					}else if("diffstockimport".equals(closedCallBackEvent.getActionId()) ){
						// The diff import refreshes received quantities but not denominators,
						// because diff rows take their denominator straight from pbrestructurqty
						// in afterAddRow.
						getModel().beginInit();
						OrderRestructureService.addDiffStockentryFromStock(getModel(), stockEntryMap);
						getModel().endInit();
						getView().updateView("diffreturnstockentry");
						setAllRetReceivedbaseqty();
					}

				}
			}
		}
		// The BOM-import maps come from the query form opened in importBom and are handed to the
		// service that builds the entry rows.
		if (null != closedCallBackEvent.getReturnData() && "retbomimport".equals(closedCallBackEvent.getActionId())) {
			final Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
			getModel().beginInit();
			OrderRestructureService.addRetstockentry(getModel(), returnDataMap);
			getModel().endInit();
			getView().updateView("retstockentry");
			setAllRetReceivedbaseqty();
			//更新基数
			setAllQtyDenominator();
		}
		if (null != closedCallBackEvent.getReturnData() && "scrapbomimport".equals(closedCallBackEvent.getActionId())) {
			final Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
			getModel().beginInit();
			OrderRestructureService.addScrapStockentry(getModel(), returnDataMap);
			getModel().endInit();
			getView().updateView("scrapstockentry");
			setAllRetReceivedbaseqty();
			//更新基数
			setAllQtyDenominator();
		}
		// The requirement import adds rows without beginInit/endInit and without an explicit view
		// refresh.
		if (null != closedCallBackEvent.getReturnData() && "mrqbomimport".equals(closedCallBackEvent.getActionId())) {
			final Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
			OrderRestructureService.addMrpStockentry(getModel(), returnDataMap);
			setAllRetReceivedbaseqty();
			//更新基数
			setAllQtyDenominator();
		}
		// The diff BOM-compare result only fills diffreturnstockentry and redraws it.
		if (null != closedCallBackEvent.getReturnData() && "diffbomimport".equals(closedCallBackEvent.getActionId())) {
			final Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
			getModel().beginInit();
			OrderRestructureService.addDIffStockentry(getModel(), returnDataMap);
			getModel().endInit();
			this.getView().updateView("diffreturnstockentry");
		}
	}

	/**
	 * Narrows the selection list of the control about to open. Each branch either adds QFilters to
	 * the list parameter or cancels with a tip when a required field is empty. evt.getRow() is the
	 * row index for entry fields.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt){
		final Control con = (Control) evt.getSource();
		final String source = con.getKey();
		final int row = evt.getRow();
		//配置代码：根据物料过滤
		if ("pbconfiguredcode".equals(source)) {
			// Configured codes are limited to the side's master material;
			// configuredCodeBeforeF7Select cancels the F7 when there is no material.
			final DynamicObject material = (DynamicObject) getModel().getValue("pbmaterial");
			configuredCodeBeforeF7Select(evt, material);
		}
		if ("paconfiguredcode".equals(source)) {
			final DynamicObject material = (DynamicObject) getModel().getValue("pamaterial");
			configuredCodeBeforeF7Select(evt, material);
		}

		// Entry configured codes use the master material of the same row.
		if("retconfiguredcode".equals(source)){
			final DynamicObject material = (DynamicObject)getModel().getValue("retmaterial",row);
			configuredCodeBeforeF7Select(evt,material);
		}

		if("scrapconfiguredcode".equals(source)){
			final DynamicObject material = (DynamicObject)getModel().getValue("scrapmaterial",row);
			configuredCodeBeforeF7Select(evt,material);
		}

		//MTO需求转配送配置代码
		if("mrqconfiguredcode".equals(source)){
			final DynamicObject material = (DynamicObject)getModel().getValue("mrqmaterial",row);
			configuredCodeBeforeF7Select(evt,material);
		}

		//生产版本：根据业务日期和产品过滤
		if ("pamanuversion".equals(source)) {
			// Manufacturing versions valid on the bill date for the after product.
			setManuversionF7Filter(evt);
		}
		// 改制前/改制后BOM过滤
		if ("pabom".equals(source)) {
			// The before and after BOM lists share one filter builder, chosen by "before" or
			// "after".
			setBOMF7Filter(evt, "after");
		}
		if ("pbbom".equals(source)) {
			setBOMF7Filter(evt, "before");
		}
		// A route needs an org and an after product; an id of "0" counts as empty.
		if ("paprocessroute".equals(source)) {
			final DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null || "0".equals(org.getPkValue().toString())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入“生产组织”。", "MftOrderRestructureEdit_11", "mmc-pom-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			final DynamicObject mftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");
			if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Same filter as checkManuVersionRoute, so routes from the list and routes from a
			// version follow one rule.
			final QFilter qfilter1 = getProcessRouteFilter(mftmaterial, org);

			final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			if (qfilter1 != null) {
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
			}
			DynamicObject pawbs = (DynamicObject)getModel().getValue("pawbs");
			if(pawbs!=null){
				// With a WBS chosen, routes for that WBS, with WBS 0, or with no WBS are listed.
				QFilter qfilter3 = new QFilter("wbs", QCP.equals, pawbs.getPkValue()).or(new QFilter("wbs",QCP.equals,0L)).or(new QFilter("wbs",QCP.is_null,null));
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
			}
		}

		// 生产部门
		if ("paproducedept".equals(source)) {
			// Only the org's production departments are listed; when getProductDeptIds returns an
			// empty set no id filter is added.
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			Long orgId = Long.valueOf("0");
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
			if (!idSet.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idSet));
			}
			// 包含下级组织
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));
			listShowParameter.setMultiSelect(false);
		}
		// The transaction type must belong to the chosen business type, and its producttype
		// follows the restructure type: "D" for type "A", "C" otherwise.
		if ("patransactiontype".equals(source)) {
			final DynamicObject bizType = (DynamicObject) getModel().getValue("pabiztype");
			if (null == bizType || "0".equals(bizType.getPkValue().toString())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入“业务类型”。", "MftOrderRestructureEdit_13", "mmc-pom-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype", QCP.equals, bizType.getPkValue()));

			String restructurtype = (String)getModel().getValue("restructurtype");
			if("A".equals(restructurtype)){
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("producttype", QCP.equals, "D"));
			}else{
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("producttype", QCP.equals, "C"));
			}
			// 包含下级组织
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));
			listShowParameter.setMultiSelect(false);
		}
		// 分录物料，过滤掉改制前后产品物料
		if("retmftmaterial".equals(source) || "scrapmftmaterial".equals(source) || "diffmftmaterial".equals(source)
				|| "extmftmaterial".equals(source))   {
			// Entry materials exclude the before and after products themselves.
			final ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			final DynamicObject pbmftmaterial = (DynamicObject) getModel().getValue("pbmftmaterial");
			final DynamicObject pamftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");
			final Set<Long> idSet = new HashSet<>(16);
			if (null != pbmftmaterial) {
				idSet.add(pbmftmaterial.getLong("id"));
			}
			if (null != pamftmaterial) {
				idSet.add(pamftmaterial.getLong("id"));
			}
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, idSet));
		}
		//供货方式和货主
		if("retsupplierid".equals(source)){
			// Supplier lists are limited to getSupplierIds for the row's supply mode and supply
			// org; an empty result leaves the list unfiltered.
			String supplymode = (String) getModel().getValue("retsupplymode",row);
			DynamicObject supplyorgid = (DynamicObject) getModel().getValue("retsupplyorgid",row);
			supplierBeforeF7Select(evt,supplymode,supplyorgid);
		}
		if("scrapsupplierid".equals(source)){
			String supplymode = (String) getModel().getValue("scrapsupplymode",row);
			DynamicObject supplyorgid = (DynamicObject) getModel().getValue("scrapsupplyorgid",row);
			supplierBeforeF7Select(evt,supplymode,supplyorgid);
		}
				if("mrqsupplierid".equals(source)){
					String supplymode = (String) getModel().getValue("mrqsupplymode",row);
					DynamicObject supplyorgid = (DynamicObject) getModel().getValue("mrqsupplyorgid",row);
					supplierBeforeF7Select(evt,supplymode,supplyorgid);
				}
		//供货库存组织
		if("retsupplyorgid".equals(source) || "scrapsupplyorgid".equals(source) || "mrqsupplyorgid".equals(source)){
			// Supply orgs are limited to orgs derived from the header org.
			supplyOrgBeforeF7Select(evt);
		}
		// 改制后工序分录工作中心按组织过滤
		if ("tooprworkcenter".equals(source)) {
			// Work centers are limited to those created by the row's operation org; with no org
			// the list is unfiltered.
			final DynamicObject tooprorg = (DynamicObject) getModel().getValue("tooprorg", row); // 内部工序分录绩效组织
			if (tooprorg != null) {
				final ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("createorg", QCP.equals, tooprorg.getPkValue()));
			}

		}
		// Inward departments are the union of orgs from getInwareOrgFilter for the entrust
		// department and for the header org; when both are empty the id list is empty.
		if("inwardept".equals(source)) {
			DynamicObject org = (DynamicObject) getModel().getValue("org"); // 生产组织
			DynamicObject entrustdept = (DynamicObject) getModel().getValue("entrustdept"); // 工序委外转入组织
			List<Long> inwareOrgFilter = new ArrayList<Long>(16);
			if (entrustdept != null) {
				inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
			}
			if (org != null) {
				inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
			}

			final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, inwareOrgFilter));
		}

		//处理wbs
		if("pawbs".equals(source)){
			// WBS lists are narrowed to the WBS of the matching project field.
			this.wbsBeforeF7Select(evt,"pabdproject");
		}
		if("pbwbs".equals(source)){
			this.wbsBeforeF7Select(evt,"pbbdproject");
		}
		if("diffwbs".equals(source)){
			this.wbsEntryBeforeF7Select(evt,"diffbdproject",row);
		}
		if("extwbs".equals(source)){
			this.wbsEntryBeforeF7Select(evt,"extbdproject",row);
		}
		// Split operations are limited to the before order's manufacturing tech operations.
		if("parestructuroprno".equals(source)){
			this.beforeSplitOprnoF7(evt);
		}

		// Cost warehouse, location and material depend on the cost org, or on the cost warehouse
		// for the location.
		if("pacostwarehouse".equals(source)) {
			this.beforeCostWareHouseF7(evt,"pacostorg");
		}

		if("pacostlocation".equals(source)) {
			this.beforeCostLocationF7(evt,"pacostwarehouse");
		}


		if("pacostmaterial".equals(source)) {
			this.beforeCostMaterialF7(evt,"pacostorg");
		}

		// Diff and extra-feed warehouses need the row's supply org; their locations need the row's
		// warehouse.
		if ("diffwarehouse".equals(source)) {
			this.warehouseBeforeF7Select(evt, "diffsupplyorgid");
		}

		if ("extwarehouse".equals(source)) {
			this.warehouseBeforeF7Select(evt, "extsupplyorgid");
		}
		
		if ("diffretlocation".equals(source)) {
			this.locationBeforeF7Select(evt, "diffwarehouse");
		}

		if ("extretlocation".equals(source)) {
			this.locationBeforeF7Select(evt, "extwarehouse");
		}
		
		 // Before-side supply org, warehouse and location are chained the same way: org, then its
		 // warehouses, then that warehouse's locations.
		 if("pbsupplyorg".equals(source)) {
		    	this.supplyOrgFieldBeforeF7Select(evt);
		 }
		  
		 if("pbwarehouse".equals(source)) {
		    	this.warehouseFieldBeforeF7Select(evt);
		 }
		 if("pblocation".equals(source)) {
		    	this.locationFieldBeforeF7Select(evt);
		    }
	}
	
	/**
	 * Only the two batch-number keys do anything; they open the lot main-file list for the entry
	 * that owns the clicked text field.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control sourceField = (Control) evt.getSource();
		final String key = sourceField.getKey();

		switch (key) {
		case "diffbatchno":
		case "extbatchno":
			String entry = ((TextEdit) sourceField).getEntryKey();
			SplitResBenchService.showPageLotMainfileList(this, this.getView(), this.getView().getModel(), entry, key);

			break;
		default:
			break;
		}

	}
	/**
	 *
	 * @tag:wbs和主表项目联动
	 */
	private void wbsBeforeF7Select(BeforeF7SelectEvent e,String project) {
		// With a project chosen, asks the bd business service queryBdWbs for that project number's
		// WBS ids and replaces the list's filter with them; without a project the list is
		// unfiltered. Selection is single in both cases.
		DynamicObject bdProject = (DynamicObject)getModel().getValue(project);
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if(bdProject != null){
			String projectNumber = bdProject.getString("number");
			ArrayList idList = new ArrayList<Long>();
			try {
				// The project number is the first of five arguments; the other four are passed as
				// null.
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
						.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber,null,null,null,null});
				Boolean isSuccess = (Boolean)resultMap.get("success");
				// A response with success false shows its errorMsg; a thrown exception is logged
				// and shown. In both cases the filter below is still applied with the ids collected
				// so far.
				if(isSuccess){
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>)resultMap.get("data");
					for(Map<String, Object> stringObjectMap :dataList){
						if(stringObjectMap.get("wbsId") != null){
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				}else{
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				String message = ResManager.loadKDString("wbs服务调用失败。", "MftOrderRestructureEdit_15", "mmc-pom-formplugin", new Object[0]);
				logger.error(message, exception);
				this.getView().showErrorNotification(message);
			}
			// setFilter replaces any filter already set on the list, unlike the QFilter additions
			// used elsewhere.
			final QFilter qFilter = new QFilter("id", QCP.in, idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		showParameter.setMultiSelect(false);
	}

	/**
	 *
	 * @tag: 实体上的wbs和主表项目联动
	 */
	private void wbsEntryBeforeF7Select(BeforeF7SelectEvent e,String project,int rowIndex) {
		// Same as wbsBeforeF7Select, but the project is read from the given entry row.
		DynamicObject bdProject = (DynamicObject)getModel().getValue(project,rowIndex);
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if(bdProject != null){
			String projectNumber = bdProject.getString("number");
			ArrayList idList = new ArrayList<Long>();
			try {
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
						.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber,null,null,null,null});
				Boolean isSuccess = (Boolean)resultMap.get("success");
				if(isSuccess){
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>)resultMap.get("data");
					for(Map<String, Object> stringObjectMap :dataList){
						if(stringObjectMap.get("wbsId") != null){
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				}else{
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				String message = ResManager.loadKDString("wbs服务调用失败。", "MftOrderRestructureEdit_15", "mmc-pom-formplugin", new Object[0]);
				logger.error(message, exception);
				this.getView().showErrorNotification(message);
			}
			final QFilter qFilter = new QFilter("id", QCP.in, idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		showParameter.setMultiSelect(false);
	}

	/**
	 * 供货人F7前过滤
	 *
	 * @param e
	 */
	private void supplierBeforeF7Select(BeforeF7SelectEvent e,String supplymode,DynamicObject supplyorgid) {
		// Limits the owner list to the ids getSupplierIds returns; when the list is empty no
		// filter is added.
		final ArrayList<Object> array= getSupplierIds(supplymode,supplyorgid);
		if(!array.isEmpty()) {
			final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, array));
		}
	}

	/**
	 * Returns owner ids only for supply mode "bos_org" with a supply org. The owners from
	 * MPDMMftGenStocksUtils.getOwners come first, then the org itself if it is an accounting org.
	 * Callers use get(0) as the default supplier. Example: owners [A, B] for an accounting org
	 * give [A, B, org] and the default A.
	 */
	private ArrayList<Object> getSupplierIds(String supplymode,DynamicObject supplyorgid) {
		final ArrayList<Object> array= new ArrayList<>();
		if(StringUtils.equals("bos_org", supplymode)) {


			if(null != supplyorgid) {

				final Long orgId =(Long) supplyorgid.getPkValue();
				final   List<Object> ownerArray  =MPDMMftGenStocksUtils.getOwners(orgId);
				array.addAll(ownerArray) ;

				if((Boolean)supplyorgid.get("fisaccounting")) {
					//供货组织是核算组织本身也添加
					array.add(supplyorgid.get("id"));
				}

			}
		}
		return array;
	}

	/**
	 * Sets defaults on new rows of five entries: the first supplier from getSupplierIds, and a
	 * quantity denominator. Return and scrap rows get calQtyDenominator; diff and extra-feed rows
	 * get pbrestructurqty as it stands. Only the first of the added rows is set.
	 */
	@Override
	public void afterAddRow(final AfterAddRowEventArgs e){
		final String entityName = e.getEntryProp().getName();

		if("retstockentry".equals(entityName) && e.getRowDataEntities().length>0){

			// 改制后/供货货主
			final int row = e.getRowDataEntities()[0].getRowIndex();
			final String supplymode = (String) getModel().getValue("retsupplymode",row);
			final DynamicObject supplyorgid = (DynamicObject) getModel().getValue("retsupplyorgid",row);

			final ArrayList<Object> array= getSupplierIds(supplymode,supplyorgid);
			if(!array.isEmpty()) {
				getModel().setValue("retsupplierid", array.get(0), row);

			}

			// The same value setAllQtyDenominator writes, so a new row agrees with the existing
			// ones.
			BigDecimal qtyDenominator = calQtyDenominator();
			getModel().setValue("retqtydenominator", qtyDenominator, row);

		}

		if("scrapstockentry".equals(entityName) && e.getRowDataEntities().length>0){

			// 改制后/供货货主
			final int row = e.getRowDataEntities()[0].getRowIndex();
			final String supplymode = (String) getModel().getValue("scrapsupplymode",row);
			final DynamicObject supplyorgid = (DynamicObject) getModel().getValue("scrapsupplyorgid",row);

			final ArrayList<Object> array= getSupplierIds(supplymode,supplyorgid );

			if(!array.isEmpty()) {
				getModel().setValue("scrapsupplierid", array.get(0), row);

			}

			BigDecimal qtyDenominator = calQtyDenominator();
			getModel().setValue("scrapqtydenominator", qtyDenominator, row);

		}
		//需求分录供货货主
		if("mrqstockentry".equals(entityName) && e.getRowDataEntities().length>0){

			// 改制后/供货货主
			final int row = e.getRowDataEntities()[0].getRowIndex();
			final String supplymode = (String) getModel().getValue("mrqsupplymode",row);
			final DynamicObject supplyorgid = (DynamicObject) getModel().getValue("mrqsupplyorgid",row);

			final ArrayList<Object> array= getSupplierIds(supplymode,supplyorgid );

			if(!array.isEmpty()) {
				getModel().setValue("mrqsupplierid", array.get(0), row);

			}

		}
		//差异项分录
		if("diffreturnstockentry".equals(entityName) && e.getRowDataEntities().length>0){

			// 改制后/供货货主
			final int row = e.getRowDataEntities()[0].getRowIndex();
			final String supplymode = (String) getModel().getValue("diffsupplymode",row);
			final DynamicObject supplyorgid = (DynamicObject) getModel().getValue("diffsupplyorgid",row);

			final ArrayList<Object> array= getSupplierIds(supplymode,supplyorgid );

			if(!array.isEmpty()) {
				getModel().setValue("diffsupplierid", array.get(0), row);
			}
			// Diff and extra-feed denominators are the raw before quantity, with no unit
			// conversion, matching setAllQtyDenominator.
			Object pbrestructurqty = getModel().getValue("pbrestructurqty");
			getModel().setValue("diffqtydenominator", pbrestructurqty, row);
		}
		//额外投料分录
		if("extrafeedstockentry".equals(entityName) && e.getRowDataEntities().length > 0) {
			// 改制后/供货货主
			final int row = e.getRowDataEntities()[0].getRowIndex();
			final String supplymode = (String)getModel().getValue("extsupplymode", row);
			final DynamicObject supplyorgid = (DynamicObject)getModel().getValue("extsupplyorgid", row);

			final ArrayList<Object> array = getSupplierIds(supplymode, supplyorgid);

			if (!array.isEmpty()) {
				getModel().setValue("extsupplierid", array.get(0), row);
			}
			Object pbrestructurqty = getModel().getValue("pbrestructurqty");
			getModel().setValue("extqtydenominator", pbrestructurqty, row);

		}
	}

	/**
	 * Delegates to WarehouseHelper, passing the row's supply-org key and the tip shown when it is
	 * empty.
	 */
	private void warehouseBeforeF7Select(BeforeF7SelectEvent e, String supplyOrg) {
		WarehouseHelper.warehouseBeforeF7Select(this, e, supplyOrg,
				ResManager.loadKDString("请先录入“供货库存组织”。", "MftOrderRestructureEdit_24", "mmc-pom-formplugin", new Object[0]));
	}

	/**
	 * The location list needs the warehouse of the same row; without one the F7 is cancelled with
	 * a tip.
	 */
	public void locationBeforeF7Select(BeforeF7SelectEvent e, String wareHouseKey) {
		final int rowIndex = e.getRow();
		final DynamicObject wareHouse = (DynamicObject) this.getView().getModel().getValue(wareHouseKey, rowIndex);
		if (wareHouse == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入“仓库”，再录入“仓位”。", "MftOrderRestructureEdit_25", "mmc-pom-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		setLocationFilter(wareHouse.getLong("id"), e);
	}
	/**
	 *
	 * @endEdit:成本结转物料F7按成本结转组织过滤
	 */
	public void beforeCostMaterialF7(BeforeF7SelectEvent e,String costOrg) {
		// Cost materials are the ids SplitResIdQuery.getCostMaterialInfoSet returns for the chosen
		// cost org; without a cost org the F7 is cancelled.
		final DynamicObject costsetorg = (DynamicObject) this.getView().getModel().getValue(costOrg);
		if(costsetorg==null) {
			this.getView().showTipNotification(
				ResManager.loadKDString("请先录入“成本结转组织”。", "MftOrderRestructureEdit_22", "mmc-pom-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		final Set<Long> ids=SplitResIdQuery.getCostMaterialInfoSet(costsetorg.getLong("id"));
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, ids));
		showParameter.setMultiSelect(false);
	}
	/**
	 *
	 * @endEdit:成本结转仓库F7选择仓库主表
	 */
public void beforeCostWareHouseF7(BeforeF7SelectEvent e,String fromOrg) {
		// Cost warehouses are limited to those created by the chosen cost org.
		final DynamicObject costSetOrg =  (DynamicObject)this.getView().getModel().getValue(fromOrg);
		if (costSetOrg == null) {
			final String tips = ResManager.loadKDString("请先录入“成本结转组织”。", "MftOrderRestructureEdit_22", "mmc-pom-formplugin", new Object[0]);
			this.getView().showTipNotification(tips);
			e.setCancel(true);
			return;
		}
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", QCP.equals, costSetOrg.getLong("id")));
		showParameter.setMultiSelect(false);
	}
	/**
	 * 
	 * @endEdit:成本结转仓位F7选择仓位子表
	 */
	public void beforeCostLocationF7(BeforeF7SelectEvent e,String fromWareHouse) {
		// Cost locations come from the chosen cost warehouse's location rows.
		final DynamicObject costWareHouse =  (DynamicObject)this.getView().getModel().getValue(fromWareHouse);
		if (costWareHouse == null) {
			final String tips = ResManager.loadKDString("请先录入“成本结转仓库”，再录入“成本结转仓位”。", "MftOrderRestructureEdit_23", "mmc-pom-formplugin", new Object[0]);
			this.getView().showTipNotification(tips);
			e.setCancel(true);
			return;
		}
		setLocationFilter(costWareHouse.getLong("id"), e);
	}


	/**
	 * Lists only the locations in the warehouse's entryentity rows. When it has none, no filter is
	 * added and the multi-select setting is left as it was.
	 */
	public void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
		List<Object> locationList = new ArrayList<>();
		// The warehouse is loaded in full, not from cache, to read its location rows.
		final DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId,"bd_warehouse");
		final DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		for(DynamicObject dynamicObject :col) {
			DynamicObject location = dynamicObject.getDynamicObject("location");
			if(location != null) {
				locationList.add(location.getPkValue());
			}
		}
		if(!locationList.isEmpty()) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", QCP.in, locationList);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			listShowParameter.setMultiSelect(false);
		}
		
		
	}

	/**
	 * 供货组织过滤
	 *
	 * @param e
	 */
	private void supplyOrgBeforeF7Select(BeforeF7SelectEvent e) {
		// Lists orgs that OrgUnitServiceHelper.getAllToOrg derives from the header org; with no
		// header org the list is unfiltered.
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			final List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
			e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
			final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idList));
		}
	}

	/**
	 * BOM过滤
	 *
	 * @param
	 */
	private void setBOMF7Filter(final BeforeF7SelectEvent evt, String side) {
		// Narrows BOM choices in two steps. First material, BOM types and configured code; then,
		// among matching pdm_mftbom records, ids valid for the bill date. Finally BOMs bound to
		// the side's WBS, to WBS 0 or to none.
		DynamicObject mftmaterial = null;
		DynamicObject transactiontype = null;
		DynamicObject configuredcode = null;
		// "before" reads the pb fields and "after" the pa fields; any other value leaves all three
		// null and cancels with the product tip.
		if ("before".equals(side)) {
			mftmaterial = (DynamicObject) getModel().getValue("pbmftmaterial");// 产品编码
			transactiontype = (DynamicObject) getModel().getValue("pbtransactiontype");// 生产事务类型
			configuredcode = (DynamicObject) getModel().getValue("pbconfiguredcode");// 配置代码
		} else if ("after".equals(side)) {
			mftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");// 产品编码
			transactiontype = (DynamicObject) getModel().getValue("patransactiontype");// 生产事务类型
			configuredcode = (DynamicObject) getModel().getValue("paconfiguredcode");// 配置代码
		}

		if (mftmaterial == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		// BOMs are keyed by the master material, not the manufacturing material.
		final QFilter qfilter = new QFilter("materialid", QCP.equals, mftmaterial.getDynamicObject("masterid").getPkValue());
		// 根据生产事务类型的bom类型过滤bom
		if (transactiontype != null) {
			// Filters by the transaction type's BOM types only when it lists some.
			final DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				final List<Object> pkValues = new ArrayList<>();
				for (DynamicObject dyn : bomtypes) {
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				qfilter.and(new QFilter("type", QCP.in, pkValues));
			}
		}
		// 配置代码相同
		if (null != configuredcode) {
			qfilter.and(new QFilter("configuredcode", QCP.equals, configuredcode.getPkValue()));
		}
		// The first-stage filter is added to the list and also used to load the candidate BOMs
		// below.
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        final	Map<Object, DynamicObject> boms =
					BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[] {qfilter});

		// 如果物料启用了物料版本号管理，则只显示物料版本号区间内的BOM
		DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
		// When the material has no version management and the BOM type is not versioned, a BOM
		// passes without a date check.
		boolean isenablematerialversion = false;
		if(bdmaterial != null) {
			bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
			isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
		}
		final List<Long> pkValues = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
			DynamicObject bom = entry.getValue();
			if (null != bom) {
				if(!isenablematerialversion && !bom.getDynamicObject("type").getBoolean("isversion")) {
					pkValues.add(bom.getLong("id"));
				} else {
					// Otherwise a BOM passes only with a bill date, a version, and both version
					// dates set, with the bill date strictly between effectdate and invaliddate. A
					// bill date equal to either bound is excluded.
					Object exptendtimeObj = getModel().getValue("billdate");
					if (null == exptendtimeObj) {
						continue;
					}
					Date expendbomtime = (Date) exptendtimeObj;
					if (bom.getDynamicObject("version") == null) {
						continue;
					}
					DynamicObject bomVersion =
						BomVersionQueryHelper.getDataCacheByID((long)bom.getDynamicObject("version").getPkValue());

					Date effectDate = bomVersion.getDate("effectdate");
					Date invalidDate = bomVersion.getDate("invaliddate");
					if(null != effectDate && null != invalidDate) {
						if (expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)) {
							pkValues.add(bom.getLong("id"));
						}
					}
				}
			}
		}
		// The second stage lists only the ids collected above; when none pass, the list is empty.
		QFilter qfilter2 = new QFilter("id",QCP.in,pkValues);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
		if("before".equals(side)) {
			DynamicObject pbwbs = (DynamicObject)getModel().getValue("pbwbs");
			if(pbwbs!=null){
				QFilter qfilter3 = new QFilter("wbs", QCP.equals, pbwbs.getPkValue()).or(new QFilter("wbs",QCP.equals,0L)).or(new QFilter("wbs",QCP.is_null,null));
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
			}
		} else if("after".equals(side)) {
			DynamicObject pawbs = (DynamicObject)getModel().getValue("pawbs");
			if(pawbs!=null){
				QFilter qfilter3 = new QFilter("wbs", QCP.equals, pawbs.getPkValue()).or(new QFilter("wbs",QCP.equals,0L)).or(new QFilter("wbs",QCP.is_null,null));
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
			}
		}
	}


	/**
	 * 生产版本F7前过滤，产品不能为空，日期在有效期
	 *
	 * @param
	 */
	private void setManuversionF7Filter(final BeforeF7SelectEvent evt) {
		// Lists versions of the after product whose begindate ≤ billdate ≤ enddate, with single
		// selection; without a product the F7 is cancelled with a tip.
		final Date billdate = (Date) getModel().getValue("billdate");// 单据日期
		final QFilter qfilter1 = new QFilter("begindate", QCP.less_equals, billdate).and(new QFilter("enddate", QCP.large_equals, billdate));
		final DynamicObject mftmaterial = (DynamicObject) getModel().getValue("pamftmaterial");// 产品编码
		if (mftmaterial != null) {
			qfilter1.and(new QFilter("material", QCP.equals, mftmaterial.getPkValue()));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setMultiSelect(false);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
	}

	/**
	 * Without a material the F7 is cancelled with the product tip; otherwise configured codes are
	 * limited to the material's id.
	 */
	private void configuredCodeBeforeF7Select(final BeforeF7SelectEvent e, final DynamicObject material) {
		if (material == null) {
			this.getView().showTipNotification(
				ResManager.loadKDString("请先录入“产品编码”。", "MftOrderRestructureEdit_12", "mmc-pom-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		final Long materialId = material.getLong("id");
		final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 按物料过滤配置代码
		showParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("material.id", QCP.equals, materialId));

	}

	/**
	 * Runs after an operation completes. It builds target entries after loadinfo, opens BOM
	 * pickers after the four BOM imports, refreshes quantities after newretentry and updates the
	 * requirement type after submit.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		// On success the in-memory bill is passed to createRestructToEntity inside init, and the
		// target grid is then redrawn.
		if ("loadinfo".equals(key)) {
			boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
			if (isSuccess) {
				final DynamicObject orderRestructureBill = getModel().getDataEntity();
				final List<DynamicObject> orderRestructureBillList = new ArrayList<>(10);
				orderRestructureBillList.add(orderRestructureBill);
				getModel().beginInit();
				OrderRestructureService.createRestructToEntity(orderRestructureBillList);
				getModel().endInit();
				getView().updateView("toentryentity");
			}
		}
		// Opening the picker here, after the checks in beforeDoOperation have passed, means it
		// only opens when the import operation succeeded.
		if(StringUtils.equals("retbomimport", key) || StringUtils.equals("mrqbomimport", key) || StringUtils.equals("scrapbomimport", key)  || "diffbomimport".equals(key)) {
			boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
			if (isSuccess) {
				final String restructurtype = (String) getModel().getValue("restructurtype");
				String bomIdStr="";
				// The BOM expansion time passed to the picker is the current time, not the bill
				// date.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String expendbomtimeStr = sf.format(new Date());
				String qtyStr="";
				String materialidStr="";
				// The restructure type picks the quantity: type "B" sends the before quantity and
				// type "A" the after quantity. The material id set here is then replaced below
				// according to the operation.
				if(StringUtils.equals("B",restructurtype)) {
					BigDecimal pbrestructurqty = (BigDecimal)getModel().getValue("pbrestructurqty");
					qtyStr = pbrestructurqty.toString();
					final DynamicObject pbmftmaterial = (DynamicObject)getModel().getValue("pbmftmaterial");
					materialidStr = pbmftmaterial.getString("id");

				}else if(StringUtils.equals("A",restructurtype)) {
					BigDecimal parestructurqty = (BigDecimal)getModel().getValue("parestructurqty");
					qtyStr = parestructurqty.toString();
					final DynamicObject pamftmaterial = (DynamicObject)getModel().getValue("pamftmaterial");
					materialidStr = pamftmaterial.getString("id");

				}
				// The requirement import expands the after BOM and after product; return, scrap
				// and diff expand the before BOM and before product.
				if(StringUtils.equals("mrqbomimport", key)) {
					DynamicObject pabom = (DynamicObject)getModel().getValue("pabom");
					if(null!=pabom) {
						bomIdStr = pabom.getString("id");
					}
					final DynamicObject pamftmaterial = (DynamicObject)getModel().getValue("pamftmaterial");
					materialidStr = pamftmaterial.getString("id");
				}else if(StringUtils.equals("retbomimport", key) || StringUtils.equals("scrapbomimport", key) || "diffbomimport".equals(key)) {
					final DynamicObject pbbom = (DynamicObject)getModel().getValue("pbbom");
					if(null!=pbbom) {
						bomIdStr = pbbom.getString("id");
					}
					final DynamicObject pbmftmaterial = (DynamicObject)getModel().getValue("pbmftmaterial");
					materialidStr = pbmftmaterial.getString("id");
				}

				// The diff import goes to the BOM compare form with a parameter map rather than
				// the four strings; keys are only added for values that are set.
				if("diffbomimport".equals(key)) {
					Map<String, Object> map = new HashMap<>();
					// 改制前物料
					if(getModel().getValue("pbmftmaterial") != null) {
						map.put("pbmftmaterial", ((DynamicObject)getModel().getValue("pbmftmaterial")).getString("id"));
					}
					// 改制后物料
					if(getModel().getValue("pamftmaterial") != null) {
						map.put("pamftmaterial", ((DynamicObject)getModel().getValue("pamftmaterial")).getString("id"));
					}
					// 改制前Bom
					if(getModel().getValue("pbbom") != null) {
						map.put("pbbom", ((DynamicObject)getModel().getValue("pbbom")).getString("id"));
					}
					// 改制后Bom
					if(getModel().getValue("pabom") != null) {
						map.put("pabom", ((DynamicObject)getModel().getValue("pabom")).getString("id"));
					}
					// 改制后数量
					if(getModel().getValue("parestructurqty") != null) {
						map.put("qty", getModel().getValue("parestructurqty").toString());
					}
					// BOM展开配置(通过生产事务类型获取)
					if(getModel().getValue("patransactiontype") != null) {
						// The BOM expansion config id is read from the after transaction type.
						String bomexpandconfig = ((DynamicObject)getModel().getValue("patransactiontype")).getString("bomexpandconfig.id");
						map.put("bomexpandconfig", bomexpandconfig);
					}
					// 需求和领料
					Long pborderentryid = 0L;
					if(getModel().getValue("pborderentryid") != null) {
						pborderentryid = ((DynamicObject)getModel().getValue("pborderentryid")).getLong("id");
					}
					// Pick quantities are built from the before order entry id, or from 0 when
					// none is chosen.
					map.put("picksqty", BomCompareUtils.getPicksqtyMapStr(pborderentryid));
					importBom(key, map);
				} else {
					// The other imports open pom_querybomconfig with the BOM id, expansion time,
					// quantity and material id.
					importBom(key,bomIdStr, expendbomtimeStr, qtyStr, materialidStr);
				}
			}
		}
		if("newretentry".equals(key)) {
			setAllQtyDenominator();
			setAllRetReceivedbaseqty();
		}
		if("submit".equals(afterDoOperationEventArgs.getOperateKey())) {
			RequireTypeUtil.updateRequireType(getModel(), getView());
		}
	}

	/**
	 * Opens the BOM query form only when all four strings are non-blank; otherwise nothing is
	 * shown. The chosen rows come back to closedCallBack under the action key.
	 */
	private void importBom(String action,String bomIdStr, String expendbomtimeStr, String qtyStr, String materialidStr ) {
		if (StringUtils.isNotBlank(action)) {
			if (StringUtils.isNotBlank(bomIdStr)
					&& StringUtils.isNotBlank(expendbomtimeStr)
					&& StringUtils.isNotBlank(qtyStr)
					&& StringUtils.isNotBlank(materialidStr)) {
				String formId = "pom_querybomconfig";
				String viewtitle = ResManager.loadKDString("查询bom","MftOrderRestructureEdit_14",
						"mmc-pom-formplugin", new Object[0]);
				FormShowParameter showParameter = OrderRestructureService.importBom(viewtitle, this, action, formId);
    			showParameter.getCustomParams().put("bomIdStr", bomIdStr);
    			showParameter.getCustomParams().put("expendbomtimeStr", expendbomtimeStr);
    			showParameter.getCustomParams().put("qtyStr", qtyStr);
    			showParameter.getCustomParams().put("materialidStr", materialidStr);
    			getView().showForm(showParameter);
			}
		}
	}
	
	/**
	 * Opens the BOM compare form with all map entries as custom parameters; the map always holds
	 * picksqty here, so it is never empty from the diff import path.
	 */
	private void importBom(String action, Map<String, Object> map) {
		if(StringUtils.isNotBlank(action) && !map.isEmpty()) {
			String formId = "mpdm_bomcompare";
			String viewtitle = ResManager.loadKDString("BOM差异对比", "MftOrderRestructureEdit_20",
					"mmc-pom-formplugin", new Object[0]);
			FormShowParameter showParameter = OrderRestructureService.importBom(viewtitle, this, action, formId);
    		showParameter.getCustomParams().putAll(map);
    		getView().showForm(showParameter);
		}
	}


	/**
	 * Quantity denominator for return and scrap rows, converted from pbunit to the base unit of
	 * the before product's master material. Type "A" uses pbrestructurqty; any other type uses
	 * pbcanrestructurqty − pbrestructurqty. Example: type "B", available 100, this time 40 gives
	 * 60 before conversion. The result is 0 when product, master, base unit or unit is missing.
	 */
	private BigDecimal calQtyDenominator() {
		BigDecimal qtyDenominator = BigDecimal.ZERO;
		final DynamicObject pbmftmaterial = (DynamicObject) getModel().getValue("pbmftmaterial");
		if (null != pbmftmaterial) {
			final DynamicObject masterid = pbmftmaterial.getDynamicObject("masterid");
			if (null != masterid) {
				final DynamicObject baseunit = masterid.getDynamicObject("baseunit");
				final DynamicObject unit = (DynamicObject) getModel().getValue("pbunit");
				// Both quantities must hold values here, since subtract is called on them directly
				// for types other than "A".
				if (null != baseunit && null != unit) {
					// 本次可改制数量
					final BigDecimal pbcanrestructurqty = (BigDecimal) getModel().getValue("pbcanrestructurqty");
					// 本次改制数量
					final BigDecimal pbrestructurqty = (BigDecimal) getModel().getValue("pbrestructurqty");
					final String restructurtype = (String) getModel().getValue("restructurtype");
					BigDecimal qtynumerator = BigDecimal.ZERO;
					if ("A".equals(restructurtype)) {
						qtynumerator = pbrestructurqty;
					} else {
						// 可改制数量-本次改制数量
						qtynumerator = pbcanrestructurqty.subtract(pbrestructurqty);
					}
					// getDesQtyConv converts qtynumerator from unit into baseunit for the master
					// material.
					qtyDenominator = BillUnitAndQtytHelper.getDesQtyConv(masterid, unit, qtynumerator, baseunit);
				}
			}
		}
		return qtyDenominator;
	}

	/**
	 * Writes one shared denominator into every return and scrap row and the raw before quantity
	 * into every diff and extra-feed row, so all rows follow the current header quantities.
	 */
	private void setAllQtyDenominator() {
		BigDecimal qtyDenominator = calQtyDenominator();
		DynamicObjectCollection retEntrys = getModel().getEntryEntity("retstockentry");
		for (DynamicObject retEntry : retEntrys) {
			// seq is 1-based and setValue needs the 0-based row index.
			int index = retEntry.getInt("seq") - 1;
			getModel().setValue("retqtydenominator", qtyDenominator, index);
		}
		DynamicObjectCollection scrapEntrys = getModel().getEntryEntity("scrapstockentry");
		for (DynamicObject scrapEntry : scrapEntrys) {
			int index = scrapEntry.getInt("seq") - 1;
			getModel().setValue("scrapqtydenominator", qtyDenominator, index);
		}
		final Object pbrestructurqty = getModel().getValue("pbrestructurqty");
		DynamicObjectCollection diffEntrys = getModel().getEntryEntity("diffreturnstockentry");
		for (DynamicObject diffEntry : diffEntrys) {
			int index = diffEntry.getInt("seq") - 1;
			getModel().setValue("diffqtydenominator", pbrestructurqty, index);
		}
		DynamicObjectCollection extEntrys = getModel().getEntryEntity("extrafeedstockentry");
		for (DynamicObject extEntry : extEntrys) {
			int index = extEntry.getInt("seq") - 1;
			getModel().setValue("extqtydenominator", pbrestructurqty, index);
		}
	}
	
	/**
	 * Collects to-orgs for the given org: for an accounting org, directly from it; otherwise from
	 * its first from-org, or from its company when there is no from-org. The view-type codes
	 * passed to OrgUnitServiceHelper are used as given.
	 */
	private List<Long> getInwareOrgFilter(Long mftOrg) {
		List<Long> filterList = new ArrayList<Long>();
		//判断是否核算组织
		 if(checkOrgIsAccount(mftOrg)) {
			 List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
			 if(!allToOrg.isEmpty()) {
				 filterList.addAll(allToOrg);
			 }
		 }else {
			 //生产组织不是核算组织
			 List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			 if(fromOrgs.isEmpty()) {
				//获取核算组织
				 Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
				 // When the company map is null or empty the org id becomes 0 before the to-org
				 // lookup.
				 Long longFromOrg = (Long) (map != null && !map.isEmpty() ? map.get("id") : 0L);
				 List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
				 if(!allToOrg.isEmpty()) {
					 filterList.addAll(allToOrg);
				 }
			 }else {
				 Long fromOrg = fromOrgs.get(0);
				 List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
				 if(!allToOrg.isEmpty()) {
					 filterList.addAll(allToOrg);
				 }
			 }
		 }
		return filterList;
		
	}
	
	/**
	 * Reads the accounting flag from the cached bos_org record, which must exist.
	 */
	private boolean checkOrgIsAccount(Long orgid) {
		DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
		return dyOrg.getBoolean("fisaccounting");
	}
	/**
	 *
	 * @endEdit:F7选择拆分工序
	 */
	public void beforeSplitOprnoF7(BeforeF7SelectEvent e) {
		// Lists the before order's manufacturing-tech operations that can serve as a split point.
		// With no order entry or no process rows, the "1 != 1" filter replaces the list filter so
		// the list is empty.
		DynamicObject dataEntity = getModel().getDataEntity();
		final ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		//获取分录的改制前工序外键
		final DynamicObject orderseq = dataEntity.getDynamicObject("pborderentryid");
		if(orderseq==null) {
			listShowParameter.getListFilterParameter().setFilter(new QFilter("1","!=",1));//默认清空
			return;
		}
		QFilter qFilter = new QFilter("mftentryseq", "=", orderseq.getLong("id"));
		DynamicObject manftech = BusinessDataServiceHelper.loadSingleFromCache("sfc_manftech",new QFilter[] { qFilter });
		// The manufacturing tech record is found through the before order entry id in mftentryseq.
		if (manftech == null || manftech.getDynamicObjectCollection("proentryentity").isEmpty()) {
			listShowParameter.getListFilterParameter().setFilter(new QFilter("1", "!=", 1));// 默认清空
			return;
		} else {
			final DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
			// Only process sequences of type "A" qualify; the operations below must belong to one
			// of them through oprparent.
			Set<String> processSeqSet = proentryentity.stream().filter(p -> p.getString("processseqtype").equals("A"))
					.map(p -> p.getString("processseq")).collect(Collectors.toSet());

			final  DynamicObjectCollection  mftEntry = manftech.getDynamicObjectCollection("oprentryentity");
			// Operations must also be valid and not in status "F" or "G".
			qFilter = new QFilter("oprinvalid", QCP.equals, false);
			qFilter.and("oprstatus",QCP.not_equals,"F");
	  		qFilter.and("oprstatus",QCP.not_equals,"G");
			if(mftEntry!=null && !mftEntry.isEmpty()) {
                // An empty id array still adds an id filter, so the list is empty instead of
                // unfiltered.
                long[]  ids = mftEntry.stream().filter(m -> processSeqSet.contains(m.getString("oprparent"))).mapToLong(m -> (long) m.getPkValue()).toArray();
				if (ids != null && ids.length > 0) {
					qFilter.and(new QFilter("id", QCP.in, ids));
				} else {
					qFilter.and(new QFilter("id", QCP.in, new long[0]));
				}
			}else {
				qFilter.and(new QFilter("id", QCP.in, new long[0]));
			}
		 listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
		 listShowParameter.setMultiSelect(false);
		}

	}
	
//改制前供货组织F7过滤
	private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
		// Same rule as supplyOrgBeforeF7Select, applied to pbsupplyorg.
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			final List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
			e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
			final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idList));
		}
	}
	private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Lists warehouses of pbsupplyorg that WarehouseHelper reports as initialized; without a
        // supply org the F7 is cancelled with a tip.
        DynamicObject org = (DynamicObject) getModel().getValue("pbsupplyorg");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入“供货组织”。", "MftOrderRestructureEdit_26", "mmc-pom-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		Long warehouseids[] = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
		List<Long> ids = new ArrayList();
		for (Long warehouseid : warehouseids) {
			if(warehouseid != null) {
				ids.add(warehouseid);
			}
		}
		if (!ids.isEmpty()) {
			ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", QCP.in, ids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}else {
			ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
			// When no warehouse qualifies, the filter is id in 0 rather than no filter.
			QFilter qfilter = new QFilter("id", QCP.in, Long.valueOf("0"));
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}
	
	
	/**
	 * Lists the locations of pbwarehouse; without a warehouse the F7 is cancelled with no tip. The
	 * id filter is added even when the warehouse has no locations.
	 */
	private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) { 
		List<Object> locationList = new ArrayList<>();
          DynamicObject warehouse = (DynamicObject)getModel().getValue("pbwarehouse");
		if(warehouse ==null) {
			e.setCancel(true);
			return;
		}
		warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(),"bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		for(int i=0;i<col.size();i++) {
			DynamicObject obj= col.get(i);
			DynamicObject location = (DynamicObject) obj.get("location");
			if(location != null) {
				locationList.add(location.getPkValue());
			}
		}
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qfilter = new QFilter("id", QCP.in, locationList);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}
	
	/**
	 * Enables pblocation only for a warehouse whose isopenlocation is true. An empty id, or a
	 * warehouse without locations, disables it.
	 */
	private void lockLocationField(Object newObj) {
		 // DyObjUtils.getDyObjId accepts the DynamicObject held by the model or a raw id, as
		 // passed from afterBindData and propertyChanged.
		 Long dyObjId = DyObjUtils.getDyObjId(newObj);
		if(!DyObjUtils.isEmptyId(dyObjId)) {
			long warehouseId = dyObjId;
			DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			if(isopenlocation) {
				getView().setEnable(Boolean.TRUE, new String[] {"pblocation"});
			}else {
				getView().setEnable(Boolean.FALSE, new String[] {"pblocation"});
			}
		}else {
			getView().setEnable(Boolean.FALSE, new String[] {"pblocation"});
		}
		
	}
}
