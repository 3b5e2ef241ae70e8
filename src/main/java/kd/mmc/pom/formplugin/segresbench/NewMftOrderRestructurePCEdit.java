/*
 * Form plugin that limits the work-center picker to the chosen organization and recomputes the
 * process route whenever the material or the transaction type changes. The route is looked up
 * through MsProcessRouteQueryHelper using the material, organization, requirement type and WBS,
 * then reduced to one record by OrderCommonService. It is filled only when the transaction type
 * asks for processes; otherwise it is cleared. After data binding, the model's bill type is copied
 * into the cached show parameter.
 */
package kd.mmc.pom.formplugin.segresbench;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class NewMftOrderRestructurePCEdit extends AbstractFormPlugin implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each control may be absent from the layout, hence the null checks before registering.
		BasedataEdit paworkcenter = this.getView().getControl("paworkcenter");
		if (paworkcenter != null){
			paworkcenter.addBeforeF7SelectListener(this);
		}
		BasedataEdit orgD =   this.getView().getControl("org");
		if(orgD!=null) {
			orgD.addBeforeF7SelectListener(this);
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control)evt.getSource();
		String source = con.getKey();
		// Only paworkcenter gets an extra filter; the org picker keeps its default list.
		switch (source) {
			case "paworkcenter":
				final DynamicObject  org =(DynamicObject) this.getModel().getValue("org");
				if(org!=null) {
					ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
					// Restricts work centers to those whose createorg is the selected
					// organization. With no organization chosen the list stays unfiltered.
					formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", org.getPkValue()));

				}

				break;
			default:
				break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propertyName = e.getProperty().getName();
		final ChangeData[] changeArr = e.getChangeSet();
		// The entity is read once before the loop; it already holds the new value, which
		// setProcessRoute reads.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		for (final ChangeData changeData : changeArr) {
			final Object newValue = changeData.getNewValue();// 值改变后的新值
			switch (propertyName) {
				case "pamftmaterial":
					// Removing the material clears its unit, BOM, route and version.
					// setProcessRoute then returns early because the material is null, so the
					// route stays cleared.
					if(newValue==null) {
						getModel().setValue("paunit", null);
						getModel().setValue("pabom", null);
						getModel().setValue("paprocessroute", null);
						getModel().setValue("pamanuversion", null);
						
					}
					this.setProcessRoute(dataEntity);
					break;
				case "patransactiontype":
					this.setProcessRoute(dataEntity);
					break;
	
				default:
					break;
			}
		}
	}
	
	/**
	 * Gives setProcessRoute the field names it reads.
	 */
	private Map<String, String> getChangeFields() {
		final Map<String, String> changeFields = new HashMap<String, String>(16);
		changeFields.put("transactiontypeKey", "patransactiontype");
		changeFields.put("requiretypeKey", "parequiretype");
		changeFields.put("wbsKey", "pawbs");
		changeFields.put("processRouteKey", "paprocessroute");
		return changeFields;
	}
	
	
	/**
	 * Needs a material that has a masterid; without one it returns and leaves paprocessroute as it
	 * is.
	 */
	public void setProcessRoute(DynamicObject dataEntity ) {
		final DynamicObject mftmaterial = dataEntity.getDynamicObject("pamftmaterial");
		if (null == mftmaterial || null == mftmaterial.get("masterid")) {
			return;
		}
		Map<String, String> fields = getChangeFields();
		String transactiontypeKey = fields.get("transactiontypeKey");
		String requiretypeKey = fields.get("requiretypeKey");
		String wbsKey = fields.get("wbsKey");
		DynamicObject transactionType = (DynamicObject) this.getView().getModel().getValue(transactiontypeKey);
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
		// Looks up a route only when the transaction type asks for processes; otherwise the route
		// is cleared.
		if (this.checkProcessRoute(transactionType)) {// 校验 必录 和 工艺路线
			// Criteria this form does not collect are passed as null.
			final Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(
					mftmaterial, org, null, null, (DynamicObject) this.getView().getModel().getValue(requiretypeKey),
					(DynamicObject) this.getView().getModel().getValue(wbsKey), null, null, null);
			OrderCommonService orderCommonService = new OrderCommonService();
			DynamicObject processroute = orderCommonService.filterByorderBy(processrouteMap);
			this.getView().getModel().setValue("paprocessroute", processroute);
		} else {
			this.getView().getModel().setValue("paprocessroute", null);
		}
	}
	
	/**
	 * Returns true if isprocedure or isproceduremust is set. isproceduremust is read only when the
	 * transaction type carries that property, and a null type gives false.
	 */
	private boolean checkProcessRoute(DynamicObject transactiontype) {
		if (transactiontype != null) {
			boolean isprocedure = transactiontype.getBoolean("isprocedure");
			boolean isproceduremust = transactiontype.containsProperty("isproceduremust") ?  transactiontype.getBoolean("isproceduremust") :false;
			if (isprocedure || isproceduremust) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillShowParameter formShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
		DynamicObject billtypeObj =(DynamicObject) this.getModel().getValue("billtype");
		if(billtypeObj!=null) {
			// Copies the bill type id into the show parameter; caching it keeps the change for the
			// view's later requests.
			formShowParameter.setBillTypeId(billtypeObj.getPkValue().toString());
			this.getView().cacheFormShowParameter();
		}
	}
}
