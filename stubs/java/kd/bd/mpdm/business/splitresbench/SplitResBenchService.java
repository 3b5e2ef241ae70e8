// Stand-in for the master-data application's split/restructure workbench service (kd.bd.mpdm): the lot list of an entry row's material.
package kd.bd.mpdm.business.splitresbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SplitResBenchService {

	/**
	 * Opens the lots (bd_lot) of the current row's material (field "<prefix>material" beside
	 * "<prefix>batchno"); the chosen lot's number is written back into the clicked field.
	 */
	public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entryKey, String fieldKey) {
		int row = model.getEntryCurrentRowIndex(entryKey);
		DynamicObject material = (DynamicObject) model.getValue(fieldKey.replace("batchno", "material"), row);
		if (material == null) {
			view.showTipNotification("请先录入物料。");
			return;
		}
		ListShowParameter p = ShowFormHelper.createShowListForm("bd_lot", false);
		p.getListFilterParameter().getQFilters().add(new QFilter("material", "=", material.getPkValue()));
		LotCallBack callBack = new LotCallBack(fieldKey, row);
		((View) view).addPlugin(callBack);
		p.setCloseCallBack(new CloseCallBack(callBack, "lotmainfile"));
		view.showForm(p);
		callBack.pageId = p.getPageId();
	}

	static class LotCallBack extends AbstractFormPlugin {
		final String field;
		final int row;
		String pageId;

		LotCallBack(String field, int row) {
			this.field = field;
			this.row = row;
		}

		@Override
		public void closedCallBack(ClosedCallBackEvent e) {
			Object rows = e.getReturnData();
			if (((IFormView) e.getSource()).getFormShowParameter().getPageId().equals(pageId) && rows instanceof ListSelectedRowCollection
					&& !((ListSelectedRowCollection) rows).isEmpty()) {
				Object pk = ((ListSelectedRowCollection) rows).get(0).getPrimaryKeyValue();
				getModel().setValue(field, Store.get().load("bd_lot", pk).getString("number"), row);
			}
		}
	}
}
