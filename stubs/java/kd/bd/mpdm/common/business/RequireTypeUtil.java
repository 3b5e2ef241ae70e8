// Stand-in for the master-data application's requirement-type helper (kd.bd.mpdm); declared, behaviour in issue 8.
package kd.bd.mpdm.common.business;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class RequireTypeUtil {

	public static void updateRequireType(IDataModel model, IFormView view) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
