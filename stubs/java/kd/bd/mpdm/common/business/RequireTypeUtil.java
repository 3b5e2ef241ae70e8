// Stand-in for the master-data application's requirement-type helper (kd.bd.mpdm): the after requirement type from the transaction type.
package kd.bd.mpdm.common.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class RequireTypeUtil {

	/** An empty parequiretype takes the requirement type of the after transaction type. */
	public static void updateRequireType(IDataModel model, IFormView view) {
		DynamicObject type = (DynamicObject) model.getValue("patransactiontype");
		if (model.getValue("parequiretype") == null && type != null && type.get("requiretype") != null) {
			model.setValue("parequiretype", type.get("requiretype"));
			view.updateView("parequiretype");
		}
	}
}
