/*
 * Customizes the stock change edit form inherited from StockChangeTplEdit for manufacturing order
 * operations. It filters the operation picker by the selected row's order entry. It fills a
 * default transaction type on new bills and enables the auxiliary property field only for
 * materials that use one. It keeps the selected stock entry row and the header operation fields in
 * step. Header process sequence plus operation number are resolved to a pom_manftech_f7 record.
 * Choosing that record copies its operation details into both the row and the header. Every lookup
 * works on the currently selected entry row, not on the row index carried by the change event.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.formplugin.stockchange.StockChangeTplEdit;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class XManufacturestockEdit extends StockChangeTplEdit implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * 注册控件
	 */
	private static final String[] beforeF7SelectControls = {"manftechentryfield"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		for (String control : beforeF7SelectControls) {
			BasedataEdit cont = this.getView().getControl(control);
			// A key with no control on the current view is skipped instead of failing.
			if (!Objects.isNull(cont)) {
				cont.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * F7选择前事件分发
	 *
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Control con = (Control) e.getSource();
		String source = con.getKey();

		// The switch dispatches on the clicked control's key; keys not listed fall through and
		// leave the picker unchanged.
		switch (source) {
			case "manftechentryfield":
				manftechentryidBeforeF7Select(e);
				break;
			default:
				break;
		}
	}

	/**
	 * 加工工序F7过滤
	 *
	 * @param e
	 */
	private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int row = this.getSelectEntryRowIndex();
		// With no selected row the method returns without cancelling, so the picker opens without
		// this filter.
		if (row < 0) return;
		Object entryorderentryid = model.getValue("entryorderentryid", row);
		if (Objects.isNull(entryorderentryid)) {
			// The row index is zero-based, so the message shows row + 1; the first row appears as
			// row 1.
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
					"MftStockEdit_0", "mmc-pom-formplugin", new Object[0]), row + 1));
			e.setCancel(true);
			return;
		}
		//工序分录字段
		QFilter qFilter = new QFilter("entrymftentryseq", "=", getPkValue(entryorderentryid));
		qFilter.and(new QFilter("oprinvalid", "=", false));
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent's defaults are applied first, and the transaction type is filled after them.
		super.afterCreateNewData(e);
		//默认交易类型
		setDefaultTrans();
	}

	/**
	 * 辅助特征控制
	 *
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// Only clicks on the stockentry grid change the auxiliary property field; other grids are
		// ignored.
		if (StringUtils.equals("stockentry", entryGrid.getKey())) {
			// stockentry表格的点击事件，控制辅助属性能否录入
			DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry",
					this.getSelectEntryRowIndex());
			if (entryentity == null) {
				return;
			}
			// 获取物料
			DynamicObject material = entryentity.getDynamicObject("materialid");
			if (material == null) {
				return;
			}
			Boolean enable = Boolean.FALSE;
			// 判断物料主版本是否启用辅助属性
			enable = isUseAuxpty(material); // 启用辅助属性时可录入辅助属性
			// The field state follows the most recently clicked row's material, so it is
			// re-evaluated on every click.
			this.getView().setEnable(enable, new String[]{"auxpropertyfield"});
		}
	}

	/**
	 * 辅助特征是否启用判断
	 *
	 * @param material 物料
	 * @return true 启用 false 未启用
	 */
	private Boolean isUseAuxpty(DynamicObject material) {
		// The flag is read from the bd_material record whose id is the material's masterid, loaded
		// through the cache.
		Object pkValue = material.getDynamicObject("masterid").getPkValue();
		// 获取物料的isuseauxpty开关状态
		DynamicObject masterid = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
				new QFilter[]{new QFilter("id", "=", pkValue)});
		if (masterid.getBoolean("isuseauxpty")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 默认交易类型
	 */
	private void setDefaultTrans() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// Without an org no base-data filter can be built, so no default is set.
		if (org == null) {
			return;
		}
		QFilter qFilter = new QFilter("isfault", "=", "1");
		// This limits the candidates to transaction records the form's org is allowed to use.
		QFilter planFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct",
				Long.parseLong((org.getPkValue()).toString()));
		qFilter.and(planFilter);
		qFilter.and(new QFilter("pomorom", "=", "P"));
		// A fixed transaction type id is part of the match, alongside the P, status C, enabled and
		// stock-change conditions.
		qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("738166303168232448")));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("isstockchange", "=", "1"));

		try (DataSet ds = QueryServiceHelper.queryDataSet("querytrans", "mpdm_transactproduct", "number,name",
				new QFilter[]{qFilter}, null)) {
			// No sort order is given, so if several records match, the one taken is whichever the
			// query returns first.
			if (ds.hasNext()) {
				Row next = ds.next();
				getModel().setItemValueByNumber("transactiontypeid", next.getString("number"));
			}
		}
	}

	/**
	 * 数据变化赋值
	 * @param e e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Each change record is handled the same way, and the handlers read the selected entry row
		// rather than the row in the change data.
		for (ChangeData changeData : e.getChangeSet()) {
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
				default:
					break;
			}
		}
	}

	/**
	 * 工序号赋值工序
	 * @param changeData changeData
	 */
	private void oprnoFieldChange(ChangeData changeData) {
		String newValue = (String) changeData.getNewValue();
		String processseq = (String) getModel().getValue("processseqfield");
		// Both header values are needed to find an operation; e.g. sequence "A" with number "10"
		// becomes the filter oprparent = A and oprno = 10.
		if (StringUtils.isEmpty(newValue) || StringUtils.isEmpty(processseq)) {
			return;
		}
		//取当前工序
		QFilter oprparentFiliter = new QFilter("oprparent","=", processseq);
		oprparentFiliter.and(new QFilter("oprno","=", newValue));
		//取正确的工序分录
		DynamicObject manfetch = findByOprnoAndProcessSeq(oprparentFiliter);
		// A null result, such as when no row or order entry is selected, clears the header
		// operation field.
		getModel().setValue("manftechentryfield", manfetch);

	}

	/**
	 * 工序赋值工序号
	 * @param changeData changeData
	 */
	private void processFieldChange(ChangeData changeData) {
		String newValue = (String)changeData.getNewValue();
		String oprno = (String)getModel().getValue("oprnofield");
		if(StringUtils.isEmpty(newValue) || StringUtils.isEmpty(oprno)) {
			return;
		}
		//取当前工序号
		QFilter oprparentFiliter = new QFilter("oprparent","=", newValue);
		oprparentFiliter.and(new QFilter("oprno","=", oprno));
		//取正确的工序分录
		DynamicObject manfetch = findByOprnoAndProcessSeq(oprparentFiliter);
		getModel().setValue("manftechentryfield", manfetch);
	}

	/**
	 * 查询正确的工序
	 *
	 * @param oprparentFiliter 查询工序
	 */
	private DynamicObject findByOprnoAndProcessSeq(QFilter oprparentFiliter) {
		int rowindex = this.getSelectEntryRowIndex();
		Object value = getModel().getValue("entryorderentryid", rowindex);
		// The filter is narrowed to the selected row's order entry, so the same sequence and
		// number on another order's routing is not picked up.
		if (!Objects.isNull(value) && rowindex > -1) {
			//查询当前行工单分录
			oprparentFiliter.and(new QFilter("entrymftentryseq", "=", getPkValue(value)));
			// loadSingle returns a single pom_manftech_f7 record matching sequence, number and
			// order entry.
			return BusinessDataServiceHelper.loadSingle("pom_manftech_f7", oprparentFiliter.toArray());
		}
		return null;
	}

	/**
	 * 加工工序赋值工序
	 * @param changeData changeData
	 */
	private void manfetchFieldChange(ChangeData changeData) {
		// The set holds at most one id, the primary key of the new value.
		Set<Object> ids = new HashSet<>(16);
		Object newValue = changeData.getNewValue();
		if (!Objects.isNull(newValue)) {
			ids.add(getPkValue(newValue));
		}
		DynamicObject dynamicObject = null;
		int rowIndex = this.getSelectEntryRowIndex();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			// The full operation record is loaded so its fields can be copied below.
			dynamicObject = BusinessDataServiceHelper.loadSingle("pom_manftech_f7", qFilter.toArray());
		}
		// The lookup runs before this check, but nothing is written without a selected row.
		if (rowIndex <= -1) {
			return;
		}
		// The row keeps the raw picked value, whether it is a loaded object or a bare id.
		this.getModel().setValue("manftechentryid", newValue, rowIndex);
		// When the selection is cleared or not found, the row's operation details and the header
		// operation fields are emptied. The header sequence and number fields are left as they
		// were.
		if (Objects.isNull(dynamicObject)) {
			this.getModel().setValue("workprocedureid", null, rowIndex);
			this.getModel().setValue("operationdesc", null, rowIndex);
			this.getModel().setValue("oprworkcenter", null, rowIndex);
			this.getModel().setValue("workstation", null, rowIndex);
			this.getModel().setValue("machiningtype", null, rowIndex);
			this.getModel().setValue("outsupplier", null, rowIndex);
			this.getModel().setValue("outsupplier", null, rowIndex);

			//表头工序信息清空
			this.getModel().setValue("workprocedurefield", null);
			this.getModel().setValue("operationdescfield", null);
			this.getModel().setValue("oprworkcenterfield", null);
			this.getModel().setValue("outsupplyfield", null);
			this.getModel().setValue("machiningtypefield", null);
			this.getModel().setValue("workstationfield", null);
		} else {
			// Each row field is copied from its counterpart on the operation record; note that
			// supplier lands in outsupplier.
			this.getModel().setValue("processseq", dynamicObject.get("oprparent"), rowIndex);
			this.getModel().setValue("oprno", dynamicObject.get("oprno"), rowIndex);
			this.getModel().setValue("workprocedureid", dynamicObject.get("oproperation"), rowIndex);
			this.getModel().setValue("operationdesc", dynamicObject.get("oprdescription"), rowIndex);
			this.getModel().setValue("oprworkcenter", dynamicObject.get("oprworkcenter"), rowIndex);
			this.getModel().setValue("workstation", dynamicObject.get("workstation"), rowIndex);
			this.getModel().setValue("machiningtype", dynamicObject.get("machiningtype"), rowIndex);
			this.getModel().setValue("outsupplier", dynamicObject.get("supplier"), rowIndex);

			//表头工序工序号赋值
			this.getModel().setValue("processseqfield", dynamicObject.get("oprparent"));
			this.getModel().setValue("oprnofield", dynamicObject.get("oprno"));
			this.getModel().setValue("workprocedurefield", dynamicObject.get("oproperation"));
			this.getModel().setValue("operationdescfield", dynamicObject.get("oprdescription"));
			this.getModel().setValue("oprworkcenterfield", dynamicObject.get("oprworkcenter"));
			this.getModel().setValue("outsupplyfield", dynamicObject.get("supplier"));
			this.getModel().setValue("machiningtypefield", dynamicObject.get("machiningtype"));
			this.getModel().setValue("workstationfield", dynamicObject.get("workstation"));
		}
	}

	/**
	 * Turns a DynamicObject into its primary key; any other value, such as a Long id already in
	 * hand, is returned unchanged.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}
}
