// Stand-in for the master-data application's split/restructure workbench service (kd.bd.mpdm); declared, behaviour in issue 8.
package kd.bd.mpdm.business.splitresbench;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SplitResBenchService {

	public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entryKey, String fieldKey) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
