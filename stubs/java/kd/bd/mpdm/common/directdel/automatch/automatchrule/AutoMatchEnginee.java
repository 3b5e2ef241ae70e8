// Stand-in for the master-data application's direct-delivery auto-match engine (kd.bd.mpdm): pairs sou_entry and tar_entry rows by material into allo_entry.
package kd.bd.mpdm.common.directdel.automatch.automatchrule;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.View;

public class AutoMatchEnginee {

	private final IFormView view;

	public AutoMatchEnginee(String srcEntry, String tarEntry, IFormView view) {
		this.view = view;
	}

	/**
	 * Existing allo_entry rows are replaced only after the "checkContinue" confirm (the page cache remembers the
	 * question until a No). Each source row's sou_dirdelbaseqty is taken from the target rows of its material in
	 * order, up to their tar_qty.
	 */
	public void loadData() {
		IDataModel model = view.getModel();
		if (model.getEntryRowCount("allo_entry") > 0 && view.getPageCache().remove("checkContinue") == null) {
			view.getPageCache().put("checkContinue", "1");
			((View) view).addPlugin(new NoAnswer());
			view.showConfirm("The allocation entry already has rows. Match again and replace them?", MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("checkContinue"));
			return;
		}
		model.deleteEntryData("allo_entry");
		Map<DynamicObject, BigDecimal> left = new HashMap<>();
		for (DynamicObject sou : model.getEntryEntity("sou_entry")) {
			BigDecimal need = sou.getBigDecimal("sou_dirdelbaseqty");
			DynamicObject material = sou.getDynamicObject("sou_mainmaterial");
			for (DynamicObject tar : model.getEntryEntity("tar_entry")) {
				DynamicObject tarMaterial = tar.getDynamicObject("tar_mainmaterial");
				if (need.signum() <= 0 || material == null || tarMaterial == null
						|| !Objects.equals(material.getPkValue(), tarMaterial.getPkValue())) {
					continue;
				}
				BigDecimal qty = need.min(left.computeIfAbsent(tar, t -> t.getBigDecimal("tar_qty")));
				if (qty.signum() > 0) {
					int row = model.createNewEntryRow("allo_entry");
					model.setValue("allo_souentryid", sou.get("sou_entryid"), row);
					model.setValue("allo_tarentryid", tar.get("tar_entryid"), row);
					model.setValue("allo_material", material, row);
					model.setValue("allo_qty", qty, row);
					left.put(tar, left.get(tar).subtract(qty));
					need = need.subtract(qty);
				}
			}
		}
	}

	/** A No to the question forgets it, so the next auto-match asks again. */
	static class NoAnswer extends AbstractFormPlugin {
		@Override
		public void confirmCallBack(MessageBoxClosedEvent e) {
			if ("checkContinue".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.No) {
				getPageCache().remove("checkContinue");
			}
		}
	}
}
