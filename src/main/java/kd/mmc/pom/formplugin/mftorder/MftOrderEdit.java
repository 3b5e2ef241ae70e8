/*
 * Edit-form plugin for a production work order bill whose tree entry "treeentryentity" holds the
 * order lines. On copy and on binding it resets or locks lines. On field changes in draft
 * initialization bills it sums header quantities into stock and report totals and mirrors them
 * into the selected row. Toolbar clicks and operations either pass the chosen entry ids to the
 * operation through its option variables (JSON or array strings) or open follow-up forms: push to
 * picking, child orders, component lists and picking bills, split orders and kit (CPS) analysis.
 * Deleting lines and partly passing CPS runs take two passes: a confirm dialog first, then
 * confirmCallBack replays the operation or starts the calculation from page-cache values.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.MftOrderToProorderUtil;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mmc.pom.common.utils.PomBigDecimaUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * <p>
 * <li>功能性质：生产工单编辑界面插件
 */
public class MftOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {
	
	// 删除分录操作标识，以及检测是否存在下级工单的确认标识
	private static String KEY_DELETEENTRY = "deleteentry";
	/**
	 * KEY_DELETEENTRY is the operation key handled in beforeDoOperation and replayed from
	 * confirmCallBack. KEY_CHECKEXISTSCHILD is both the confirm callback id and the option
	 * variable that marks the replayed pass.
	 */
	private static String KEY_CHECKEXISTSCHILD = "checkExistsChild";
	
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /**
     * Clears the stocked-in flag and the oprentryid link on every copied line. afterBindData then
     * does not lock the copied rows, because it only locks rows whose viminstore reads true.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 复制后重置分录的「已执行入库」标识及 oprentryid
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject entry : entrys) {
            entry.set("viminstore", "0");
            entry.set("oprentryid", 0L);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 处理「已执行入库不允许修改」
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        // fromDatabase is false for bills not loaded from storage, such as new or copied ones.
        // Only those get directsend initialised, so a reopened saved bill keeps its stored
        // directsend values.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!treeentryentity.isEmpty()) {
            // All rows share one entry type, so the first row's property list serves for every
            // row. It is read only after the empty check, which avoids indexing an empty
            // collection.
            DataEntityPropertyCollection propertys = treeentryentity.get(0).getDynamicObjectType().getProperties();
            // i is the row index used for directsend. It advances only in the !fromDatabase
            // branch, the only place it is read, so it stays in step with the loop.
            int i = 0;

            for (DynamicObject entity : treeentryentity) {
                // 已执行入库，则整行锁定
                if (entity.getBoolean("viminstore")) {
                    int seq = entity.getInt("seq");

                    // 行号从 1 开始，转换为行索引
                    if (seq != 0) {
                        seq--;
                    }
                    // Disabling every property of the entry type on that row makes the whole
                    // stocked-in line read-only.
                    for (IDataEntityProperty property : propertys) {
                        this.getView().setEnable(false, seq, new String[] { property.getName() });
                    }
                }
                // 非数据库加载的单据，根据物料的发料方式初始化「直接发料」的值
                if (!fromDatabase) {
                    // directsend becomes true when the material's issue mode equals "11050"
                    // ignoring case, and false otherwise. The value is written to row i.
                    this.getModel().setValue("directsend", "11050".equalsIgnoreCase(entity.getString("material.issuemode")), i);
                    i++;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 根据【初始化单据标识】判断是否自动计算
        Object isinitbill = this.getModel().getValue("isinitbill");
        // Auto-calculation runs only when isinitbill's text parses to true and billstatus is "A".
        // The toString form accepts either a Boolean or the string "true"; any other state leaves
        // the quantities as typed.
        if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString())) {
            Object billstatus = this.getModel().getValue("billstatus");
            if ("A".equals(billstatus)) {
                // 初始化单据
                this.intiBillPropertyChanged(e);
            }
        }
    }

    /**
     * 初始化单据
     *
     * @param e
     */
    private void intiBillPropertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Header fields prefixed "entry" route to one of two summing routines. Every other field
        // falls to default and changes nothing.
        switch (name) {
            case "entryquainwaqty":
            case "entryunquainwaqty":
            case "entryscrinwaqty":
                // 自动计算“库存基本量”
                this.calculateStockQty();
                break;
            case "entryqualifiedqty":
            case "entryacceptqty":
            case "entryworkwasteqty":
            case "entrymtlcostqty":
            case "entryreworkqty":
            case "entryrepairqty":
                // 自动计算“报工基本量”
                this.calculateRptQty();
                break;
            default:
                break;
        }
    }

    /**
     * 自动计算“库存基本量”
     */
    private void calculateStockQty() {

        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // Only the first selected row receives the values, even when several rows are selected.
        // Without a selection the method returns before reading any quantity.
        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1) {
            return;
        }
        BigDecimal entryquainwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryquainwaqty"));// 合格品入库全部控制单据库存基本量
        BigDecimal entryunquainwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryunquainwaqty"));// 非合格品入库库存基本量
        BigDecimal entryscrinwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryscrinwaqty"));// 废品入库库存基本量

        // 「库存基本量」=「合格品入库全部控制单据库存基本量」+「非合格品入库库存基本量」+「废品入库库存基本量」
        BigDecimal entrystockqty = entryquainwaqty.add(entryunquainwaqty).add(entryscrinwaqty);

        // The total is written to the header without a row index, then each part is mirrored into
        // the selected row. None of the fields written here appear in the switch of
        // intiBillPropertyChanged, so these setValue calls do not re-enter the calculation.
        // Example: 10 + 2 + 1 gives entrystockqty 13, which is also copied to that row's stockqty.
        this.getModel().setValue("entrystockqty", entrystockqty);// 库存基本量
        this.getModel().setValue("quainwaqty", entryquainwaqty, entryIndex);
        this.getModel().setValue("unquainwaqty", entryunquainwaqty, entryIndex);
        this.getModel().setValue("scrinwaqty", entryscrinwaqty, entryIndex);
        this.getModel().setValue("stockqty", entrystockqty, entryIndex);
    }

    /**
     * 自动计算“报工基本量”
     */
    private void calculateRptQty() {

        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // As in calculateStockQty, the first selected row is the target, and nothing is read or
        // written without a selection.
        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1) {
            return;
        }
        BigDecimal entryqualifiedqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryqualifiedqty"));// 合格品数量
        BigDecimal entryacceptqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryacceptqty"));// 让步接收数量
        BigDecimal entryworkwasteqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryworkwasteqty"));// 工序废品数量
        BigDecimal entrymtlcostqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entrymtlcostqty"));// 物耗完工数量
        BigDecimal entryreworkqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryreworkqty"));// 返工数量
        BigDecimal entryrepairqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryrepairqty"));// 返修数量

        // 「报工基本量」=「合格品数量」+「让步接收数量」+「工序废品数量」+「物耗完工数量」+「返工数量」+「返修数量」
        BigDecimal entryrptqty = entryqualifiedqty.add(entryacceptqty).add(entryworkwasteqty).add(entrymtlcostqty).add(entryreworkqty).add(entryrepairqty);
        // The same six-part sum fills both the current and the accumulated report quantity.
        // Example: qualified 8, accepted 1, process waste 1 and zeros elsewhere give 10 in both
        // fields.
        this.getModel().setValue("entryrptqty", entryrptqty);// 本次报工基本量
        this.getModel().setValue("entryreportqty", entryrptqty);// 已报工基本量

        // 「工序报废量」=「工序废品数量」+「物耗完工数量」
        BigDecimal entryscrapqty = entrymtlcostqty.add(entryworkwasteqty);
        // The scrap quantity counts only process waste plus material-consumption completion. With
        // the numbers above it is 1 + 0 = 1. None of these target fields trigger the switch again.
        this.getModel().setValue("entryscrapqty", entryscrapqty);

        // 同步写入当前选中的分录行
        this.getModel().setValue("qualifiedqty", entryqualifiedqty, entryIndex);
        this.getModel().setValue("acceptqty", entryacceptqty, entryIndex);
        this.getModel().setValue("workwasteqty", entryworkwasteqty, entryIndex);
        this.getModel().setValue("mtlcostqty", entrymtlcostqty, entryIndex);
        this.getModel().setValue("reworkqty", entryreworkqty, entryIndex);
        this.getModel().setValue("repairqty", entryrepairqty, entryIndex);
        this.getModel().setValue("rptqty", entryrptqty, entryIndex);// 本次报工基本量
        this.getModel().setValue("reportqty", entryrptqty, entryIndex);// 已报工基本量
        this.getModel().setValue("scrapqty", entryscrapqty, entryIndex);// 工序报废数量
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取工具栏按钮标识

        String itemKey = evt.getItemKey();
        // Only the three push buttons are handled. Each item key is passed on unchanged as the
        // conversion type for pushPick.
        if ("pushpick".equals(itemKey) || "pushreturn".equals(itemKey) || "pushapply".equals(itemKey)) {
            pushPick(itemKey);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the advcontoolbarap toolbar so its button clicks reach itemClick.
        this.addItemClickListeners("advcontoolbarap");
    }

    private void pushPick(String type) {
        /** 存在多行 */
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Without a selected row there is nothing to push; a message is shown and nothing else
        // runs.
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "MftOrderEdit_0", "mmc-pom-formplugin"));
            return;
        }

        StringBuilder thisErrormsg = new StringBuilder();
        // Every selected row is validated before any conversion is built, and all failures are
        // gathered into one message. A single bad row therefore blocks the whole push. Per the
        // message texts, producttype must be "C" (main product), bizstatus must not be "B"
        // (suspended) and planstatus must be "C" (released).
        for (int selectRow : entryGrid.getSelectRows()) {
            // A per-row buffer lets the bill number and 1-based row prefix be inserted only when
            // that row has errors. For example, grid index 2 is reported as row 3, and each row's
            // text ends with a line break.
            StringBuilder tErrormsg = new StringBuilder();
            String producttype = (String) this.getModel().getValue("producttype", selectRow);
            String planstatus = (String) this.getModel().getValue("planstatus", selectRow);
            String bizstatus = (String) this.getModel().getValue("bizstatus", selectRow);
            if (!"C".equals(producttype)) {
                tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。", "MftOrderEdit_2", "mmc-pom-formplugin"));
            }
            if ("B".equals(bizstatus)) {
                tErrormsg.append(ResManager.loadKDString("业务状态不允许为“挂起”。", "MftOrderEdit_3", "mmc-pom-formplugin"));
            }
            if (!"C".equals(planstatus)) {
                tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。", "MftOrderEdit_4", "mmc-pom-formplugin"));
            }
            if (tErrormsg.length() > 0) {
                tErrormsg.insert(0,
                        String.format(ResManager.loadKDString("生产工单“%1$s ”第%2$s行分录，", "MftOrderEdit_27", "mmc-pom-formplugin"), this.getModel().getValue("billno"), selectRow + 1));
                tErrormsg.append("\n");
                thisErrormsg.append(tErrormsg);
            }
        }
        if (thisErrormsg.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("生产工单领料失败。", "MftOrderEdit_28", "mmc-pom-formplugin"), thisErrormsg.toString(), null);
            return;
        }

        IBillView billView = (IBillView) this.getView();

        // buildParameter uses the item key to decide which component rows qualify for the push. An
        // empty selection means nothing to push, so the convert form is not opened.
        ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
        if (opParameter.getSelectedRows().size() == 0) {
            String billno = getModel().getValue("billno").toString();
            this.getView().showMessage(String.format(ResManager.loadKDString("生产工单（编号：%s）关联的组件清单不存在需要下推的数据。", "MftOrderEdit_8", "mmc-pom-formplugin"), billno));
            return;
        }
        
        // The conversion parameter is serialized to JSON and handed to the modal
        // mft_botp_convertop form under the custom parameter "opparam".
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getCustomParams().put("opparam", opParameterJson);

		// 以模态框（show）的方式显示页面
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderEdit_9", "mmc-pom-formplugin"));
		showParameter.setFormId("mft_botp_convertop");
		this.getView().showForm(showParameter);
    }
    
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// Dispatches on the operation key. Calling e.setCancel stops the operation, and values set
		// on operate.getOption() travel with the operation when it runs.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		IBillModel model = (IBillModel) getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		
		FormOperate operate = (FormOperate) e.getSource();

		if("genchildorder".equals(key)) {
			genChildOrder(operate,e);
		}

		if(KEY_DELETEENTRY.equals(key)) {
			// Collects the primary keys of the selected entry rows; rows that return no entity are
			// skipped.
			List<Object> entryIds = new ArrayList<>(10);
			EntryGrid entryGrid = getView().getControl("treeentryentity");

			for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
				int index = entryGrid.getSelectRows()[i];
				DynamicObject orderEntryDym = this.getModel().getEntryRowEntity("treeentryentity", index);
				if(null != orderEntryDym) {
					entryIds.add(orderEntryDym.getPkValue());
				}
			}

			RefObject<String> afterConfirm = new RefObject<>();
			// The child-order check runs only on the first pass. When the user accepts,
			// confirmCallBack invokes deleteentry again with KEY_CHECKEXISTSCHILD set,
			// tryGetVariableValue finds it, and deletion proceeds without asking again.
			if (entryIds.size() > 0 && !operate.getOption().tryGetVariableValue(KEY_CHECKEXISTSCHILD, afterConfirm)) {
				List<String> existsSeq = OrderGenChildOrderUtils.queryExistsChildOrder(model.getDataEntityType().getName(), model.getPKValue(), model.getValue("billno"), entryIds);
				if (existsSeq.size() > 0) {
					String seqIn = StringUtils.join(existsSeq.toArray(), ",");
					if (StringUtils.isNotBlank(seqIn)) {
						// 分录存在关联的下级工单，确认后同步删除下级所有工单
						ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_CHECKEXISTSCHILD, this);
						this.getView().showConfirm(
								String.format(
										ResManager.loadKDString("生产工单第%1$s行分录存在关联的下级工单，删除操作会同步删除下级所有工单。", "MftOrderEdit_10", "mmc-pom-formplugin"),
										seqIn),
								MessageBoxOptions.OKCancel, listener);
						// The first pass is cancelled so that nothing is deleted until the user
						// confirms.
						e.setCancel(true);
					}
				}
			}
		} else if("alltoout".equals(key)) {
			allToOut(operate,e);
		}
		
		if ("orderissue".equals(key)) {
			// Looks up the service flow by its number; when no such flow exists, an error
			// notification is shown and the operation is cancelled.
			DynamicObject iscServiceFlow = QueryServiceHelper.queryOne("isc_service_flow", "id",
					new QFilter[] { new QFilter("number", "=", "MMC_POM_PROC_MFTORDER2MES") });
			if (iscServiceFlow == null) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("工单下发服务流程不存在，请联系管理员。", "MftOrderEdit_46", "mmc-pom-formplugin")));
				e.setCancel(true);
				return;
			}

			EntryGrid entryGrid = getView().getControl("treeentryentity");
			int[] selectRows = entryGrid.getSelectRows();

			Object[] entryIds = new Object[selectRows.length];
			// With no selected row, every entry of the bill is sent. Otherwise the selected rows'
			// entry ids are sent in selection order.
			if (selectRows.length == 0) {
				DynamicObjectCollection treeEntryEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
				List<Object> entryIdAll = treeEntryEntities.stream().map(DataEntityBase::getPkValue)
						.collect(Collectors.toList());
				entryIds = entryIdAll.toArray();
			} else {
				for (int i = 0; i < selectRows.length; i++) {
					int selectRow = selectRows[i];
					Object entryId = this.getModel().getValue("treeentryentity.id", selectRow);
					entryIds[i] = entryId;
				}
			}
			// The ids reach the operation as Arrays.toString text, for example "[101, 102]", in
			// the "entryids" variable.
			operate.getOption().setVariableValue("entryids", Arrays.toString(entryIds));
		} else if("viewsegreslog".equals(key)) {
			Long id = dataEntity.getLong("id");
			// 弹窗查看分段资源日志
			SegResLookLogHelper.lookOrderSegResLogAndShow(this.getView(), new Long[] { id });
			// viewsegreslog only opens the segment-resource log popup for this bill's id, so the
			// operation itself is cancelled.
			e.setCancel(true);
		}

	}
    
    /**
	 * 将选中的分录ID传递到「alltoout」操作
	 * 
	 * @param operate
	 * @param e
	 */
	private void allToOut(FormOperate operate, BeforeDoOperationEventArgs e) {
		// 获取分录列表
		TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
		// With no selected row the operation is cancelled with a tip, so alltoout never runs on an
		// empty set.
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MftOrderEdit_45", "mmc-pom-formplugin"));
			e.setCancel(true);
			return;
		}

		// 将选中的行ID传递到目标操作中
		List<Long> billSelectRowList = new ArrayList<>(10);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",
					entryGrid.getSelectRows()[i]);
			// Reads each selected row's id through the grid's current selection. The ids form a
			// JSON list such as [101,102] under billSelectRowList.
			billSelectRowList.add(entry.getLong("id"));
		}
		if (billSelectRowList.size() > 0) {
			// 将选中的行ID通过变量 billSelectRowList 存入
			String jsonString = SerializationUtils.toJsonString(billSelectRowList);
			operate.getOption().setVariableValue("billSelectRowList", jsonString);
			return;
		}
		e.setCancel(true);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);

		// Two dialogs share this callback and are told apart by their callback id.
		String callBackId = e.getCallBackId();
		if(KEY_CHECKEXISTSCHILD.equals(callBackId)) {
			MessageBoxResult result = e.getResult();
			// When the result equals Yes, deleteentry is invoked again with the marker variable
			// set, which makes beforeDoOperation skip its child-order check.
			if( MessageBoxResult.Yes.equals( result )) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(KEY_CHECKEXISTSCHILD, "true");

				this.getView().invokeOperation(KEY_DELETEENTRY, operateOption);
			}

		}
		if("startCPSConfirm".equals(e.getCallBackId())) {
			if(MessageBoxResult.Yes.equals(e.getResult())){
				// Rebuilds the [orderid, orderentryid] pairs that closedCallBack stored as a JSON
				// array before showing the confirm. The plan id was cached as text and is parsed
				// back to a long.
				String jsonstring = this.getView().getPageCache().get("idEntryidValues");
				JSONArray jsonArray = JSONArray.parseArray(jsonstring);
				List<Long[]> idEntryidValues = new ArrayList<>(16);
				for(int i=0;i<jsonArray.size();i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					Long orderLong[] = new Long[2];
					orderLong[0] = jsonObj.getLong("orderid");
					orderLong[1] = jsonObj.getLong("orderentryid");
					idEntryidValues.add(orderLong);
				}
				String planproid = this.getView().getPageCache().get("planproid");
				// startCPS returns a calculation log id. When it is non-null the log opens
				// read-only in a new main tab.
				Long resId = (Long) DispatchServiceHelper
                        .invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[]{Long.parseLong(planproid), "pom_mftorder", idEntryidValues});
                if (resId != null)
                {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("mrp_cps_calc_log");
					showParameter.setPkId(resId);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					this.getView().showForm(showParameter);
				}
            }
		}
		
	}

	private void genChildOrder(FormOperate operate, BeforeDoOperationEventArgs e) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		// checkDataChange is read from the page cache. Unsaved changes block the operation only
		// when the bill is a draft ("A") and this flag is "true".
		String checkDataChange = this.getPageCache().get("checkDataChange");
		// 单据状态
		String billStatus = (String) model.getValue("billstatus");
		// 是否需要检测出数据变化
		boolean isCheckDataChange = false;
		if (StringUtils.equals("A", billStatus) // 草稿状态
				&& StringUtils.equals("true", checkDataChange)) { // 检测数据变化
			isCheckDataChange = true;
		}
		// 模型是否有变
		boolean dataChanged = model.getDataChanged();
		// For a non-draft bill, or when the flag is absent, unsaved edits do not stop child-order
		// generation.
		if (isCheckDataChange && dataChanged) {
			this.getView().showTipNotification(ResManager.loadKDString("检测到有更改内容，请保存后再进行操作。", "MftOrderEdit_41", "mmc-pom-formplugin"));
			e.setCancel(true);
			return;
		}
		
		TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// Generation needs at least one selected line; otherwise it is cancelled with a tip.
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MftOrderEdit_40", "mmc-pom-formplugin"));
			e.setCancel(true);
			return;
		}

		// 将选中的行ID传递到目标操作中
		List<Long> billSelectRowList = new ArrayList<>(10);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",
					entryGrid.getSelectRows()[i]);
			billSelectRowList.add(entry.getLong("id"));
		}

		if (billSelectRowList.size() > 0) {
			String jsonString = SerializationUtils.toJsonString(billSelectRowList);

			// The selected entry ids go to the operation as a JSON list. On success, the
			// operation's passId variable is read back in afterDoOperation.
			operate.getOption().setVariableValue("billSelectRowList", jsonString);
			return;
		}
		e.setCancel(true);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String key = e.getOperateKey();
		// 查看生产组件清单
		if ("viewmftprooder".equals(key)) {

			EntryGrid entryGrid = this.getView().getControl("treeentryentity");
			List<Object> idList = new ArrayList<>();

			// With no selection, the component lists of every line of the bill are looked up.
			if (entryGrid.getSelectRows().length == 0) {
				// 获取单据数据包
				DynamicObject manuBill = getModel().getDataEntity();
				DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					idList.add(entry.getPkValue());

				}
			} else {
				for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
					// 表体

					DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",
							entryGrid.getSelectRows()[i]);
					idList.add(entry.getPkValue());
				}
			}

			List<Object> stockids = new ArrayList<>();
			// Component lists (pom_mftstock) are matched by orderentryid against the chosen entry
			// ids, and only their ids are kept.
			QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
			DataSet ds = QueryServiceHelper.queryDataSet("querystock", "pom_mftstock", "id",
					qFilterStock.toArray(), null);
			// The DataSet is closed in finally, so the query resource is released even if reading
			// a row fails.
			try {
				for (Row dataRow : ds) {

					stockids.add(dataRow.getLong("id"));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}

			// 根据生产组件清单查询关联的领料单据
			if (stockids.size() <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("无生产组件清单。", "MftOrderEdit_38", "mmc-pom-formplugin"));
				return;
			}
			// Finds picking-type bills whose entries reference those component lists through
			// billentry.mainbillid. Each bill is grouped by its bill type's form id into one of
			// three sets, and other form ids are ignored.
			QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);

			DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid",
					qmftProorder.toArray());
			HashSet<Long> prolinkids = new HashSet<>();
			HashSet<Long> feedlinkids = new HashSet<>();
			HashSet<Long> returnlinkids = new HashSet<>();
			for (DynamicObject dym : query) {
				String billformid = dym.getString("billtype.billformid");
				if ("im_mdc_mftproorder".equals(billformid)) {
					prolinkids.add(dym.getLong("id"));
				} else if ("im_mdc_mftreturnorder".equals(billformid)) {
					returnlinkids.add(dym.getLong("id"));
				} else if ("im_mdc_mftfeedorder".equals(billformid)) {
					feedlinkids.add(dym.getLong("id"));
				}
			}
			Map<String, HashSet<Long>> findTargetBills = new HashMap<>();
			// A tip is shown only when all three sets are empty. Otherwise all three sets, some
			// possibly empty, are passed as paramList to pom_proorder in a new main tab.
			if (prolinkids.isEmpty() && returnlinkids.isEmpty() && feedlinkids.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderEdit_37", "mmc-pom-formplugin"));
				return;
			}
			findTargetBills.put("im_mdc_mftproorder", prolinkids);
			findTargetBills.put("im_mdc_mftfeedorder", feedlinkids);
			findTargetBills.put("im_mdc_mftreturnorder", returnlinkids);
			Map<String, Object> para = new HashMap<>();
			para.put("formId", "pom_proorder");
			FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
			fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsParameter.setCustomParam("paramList", findTargetBills);
			this.getView().showForm(fsParameter);
		}
		if ("viewsplitorder".equals(key)) {
			List<Object> entryIdList = new ArrayList<>(10);
			List<Long> entryOrgValues = new ArrayList<>(10);
			DynamicObject mftOrderBill = this.getModel().getDataEntity();
			// The bill's org id and the pks of the selected rows, indexed into the entry
			// collection, go to viewSplitOrder. With no selection the entry list is empty.
			entryOrgValues.add(mftOrderBill.getDynamicObject("org").getLong("id"));
			TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
			for (int row : selectRows) {
				entryIdList.add(mftOrderEntrys.get(row).getPkValue());
			}
			OrderSpliteService.viewSplitOrder(entryIdList, entryOrgValues, this.getView());
		}
		// Opens the list of kit analysis plans, limited to status "C" and enable "1". The
		// CloseCallBack carries this key, so closedCallBack knows to handle the chosen plan.
		if("cps_count".equals(key)){
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("status","=","C"));
			filters.add(new QFilter("enable","=","1"));
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("mrp_cps_planpro",false);
			showParameter.getListFilterParameter().setQFilters(filters);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}

		OperationResult operationResult = e.getOperationResult();
		// 生成下级工单
		if(null != operationResult && operationResult.isSuccess() && "genchildorder".equals(key)) {
			FormOperate operate = (FormOperate) e.getSource();
			String passids = operate.getOption().getVariableValue("passId");
			Set<Long> entryIds = new HashSet<>(JsonUtils.jsonToList(passids));

			// 查找单据的表单ID pom_childexpend
			FormShowParameter showParameter = OrderGenChildOrderUtils.createShowParameter(null, this, key, "pom_childexpend");
			Map<String, Object> customParams = showParameter.getCustomParams();
			if(entryIds.size() > 0) {
				customParams.put("entryid", new ArrayList<>(entryIds));

				this.getView().showForm(showParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();

		// Only the cps_count list reacts, and only when a plan was returned. The first returned
		// row's primary key is the plan id.
		if (null != e.getReturnData() && "cps_count".equals(actionKey)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			Object pk = rows.get(0).getPrimaryKeyValue(); //主键获取

			DynamicObject orderObj = this.getModel().getDataEntity();
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");


			//方案选中生产工单时，单据和选中的分录集合
			Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16) ;
			EntryGrid entryGrid = getView().getControl("treeentryentity");
			Map<Long, String> billNoMap =new HashMap<>(16);
			// With no selection, every entry of the bill is checked against the plan; otherwise
			// only the selected rows are checked.
			if (entryGrid.getSelectRows().length == 0){
				for (int i = 0; i < entryEntity.size(); i++){
					DynamicObject orderEntry = entryEntity.get(i);
					Object entryPk = orderEntry.getPkValue();
					Long orderId = (Long) orderObj.getPkValue();
					Set<Long> set = selectOrderIdMap.get(orderId);
					if(set == null){
						set = new HashSet<>(16);
					}
					set.add((Long)entryPk);
					selectOrderIdMap.put(orderId,set);
					billNoMap.put(orderId,orderObj.getString("billno"));
				}
			}else {
				for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
					// 表体 用户选中的生产工单分录
					DynamicObject orderEntry = this.getModel().getEntryRowEntity("treeentryentity",
								entryGrid.getSelectRows()[i]);
					Object entryPk = orderEntry.getPkValue();
					Long orderId = (Long) orderObj.getPkValue();
					Set<Long> set = selectOrderIdMap.get(orderId);
					if(set == null){
						set = new HashSet<>(16);
					}
					set.add((Long)entryPk);
					selectOrderIdMap.put(orderId,set);
					billNoMap.put(orderId,orderObj.getString("billno"));
				}
			}

			// 0 means no matching data source was found. A plan supply entry whose resource number
			// is pom_mftorder supplies the data source id, and the last match wins.
			Long dataSourceId = 0L;
			//根据选中的方案，获取方案中对应的参数数据源
			DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro", "number,scentryentity.entryisscmrpoperat,scentryentity.resourceregisters,scentryentity.entrysupplyres,scentryentity.entrysupplyres.number", new QFilter[]{
					new QFilter("id", "=", pk)});
			for (DynamicObject queryEntry : query) {
				if("pom_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number"))){
					dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
				}
			}
			// When no entry matches, an error naming the plan's number is shown and nothing is
			// calculated.
			if("0".equals(dataSourceId.toString())){
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("指定的齐套分析方案（%1$s）中，供应参数数据源配置未包含生产工单。", "MftOrderEdit_42", "mmc-pom-formplugin"),
								query.get(0).getString("number")));
				return;
			}
			// 获取数据源数据集中所有源单分录ID的集合
			DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
			Iterator<Row> iterator = dataSetByModel.iterator();
			Set<Long> billEntryIdSet = new HashSet<>();

			while (iterator.hasNext()){
				Row row = iterator.next();
				billEntryIdSet.add(row.getLong("entryentity.billentryid"));
			}
			dataSetByModel.close();
			Set<String> unpassOrderNo = new HashSet<>(16);
			//获取需要计算的工单Id以及分录Id
			List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap, unpassOrderNo);

			//所选工单均通过方案条件，直接进行齐套分析计算
			if (unpassOrderNo.isEmpty()){
				// When every bill passes, the calculation starts at once with the plan pk, and the
				// resulting log opens read-only.
				Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc",
						"mrp", "IRunCPSService", "startCPS",
						new Object[]{pk, "pom_mftorder", idEntryidValues});
				if (resId != null)
				{
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("mrp_cps_calc_log");
					showParameter.setPkId(resId);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					this.getView().showForm(showParameter);
				}

			}else if (billNoMap.size() > unpassOrderNo.size()){
				// When only some bills pass, the passing pairs and the plan id are cached as text.
				// The "startCPSConfirm" branch of confirmCallBack then runs startCPS if the user
				// answers Yes.
				JSONArray jsonArray = new JSONArray();
				for (Long[] orderInfo : idEntryidValues) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("orderid", orderInfo[0]);
					jsonObj.put("orderentryid", orderInfo[1]);
					jsonArray.add(jsonObj);
				}
				this.getView().getPageCache().put("idEntryidValues",jsonArray.toString());
				this.getView().getPageCache().put("planproid",pk.toString());
				ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("选中%1$s条单据，不符合齐套分析方案条件的有%2$s条（单据编号：%3$s），是否继续计算？", "MftOrderEdit_43", "mmc-pom-formplugin"),billNoMap.size(),unpassOrderNo.size(),unpassOrderNo.toString()),
						MessageBoxOptions.YesNo, callback);
			}else if (billNoMap.size() == unpassOrderNo.size()){
				//所选工单均不符合方案数据源条件
				this.getView().showTipNotification(
						ResManager.loadKDString("当前选中的工单数据，均不符合齐套分析方案数据源条件。", "MftOrderEdit_44", "mmc-pom-formplugin") );
			}
		}

	}

	/**
	 * A bill fails as soon as any one of its selected entries is missing from billEntryIdSet, and
	 * its number goes to unpassOrderNo. A second loop emits one pair per entry of each passing
	 * bill. Example: bill 1 with entries {11,12} against source {11,12,13} yields [1,11] and
	 * [1,12]. Against source {11} bill 1 fails and the list is empty.
	 */
	private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap, Map<Long, String> billNoMap, Set<String> unpassOrderNo) {
		Set<Long> unpassOrderId = new HashSet<>(16);
		for(Map.Entry<Long,Set<Long>> m:selectOrderIdMap.entrySet()){
			Long orderId = m.getKey();
			Set<Long> orderEntryIdSet = m.getValue();
			for (Long orderEntryId : orderEntryIdSet){
				//匹配不到数据源中指定的行，该单据说明数据源没有包含选中的所有分录
				if (!billEntryIdSet.contains(orderEntryId)){
					unpassOrderId.add(orderId);
					unpassOrderNo.add(billNoMap.get(orderId));
				}
			}
		}
		List<Long[]> idEntryidValues = new ArrayList<>(16);
		for(Map.Entry<Long,Set<Long>> m:selectOrderIdMap.entrySet()){
			Long orderId = m.getKey();
			if(!unpassOrderId.contains(orderId)){
				for (Long orderEntryId : m.getValue()) {
					Long[] orderLong = new Long[2];
					orderLong[0] = orderId;
					orderLong[1] = orderEntryId;
					idEntryidValues.add(orderLong);
				}
			}
		}
		// Pair order follows HashMap and HashSet iteration, so callers must not rely on any
		// ordering.
		return idEntryidValues;
	}
}
