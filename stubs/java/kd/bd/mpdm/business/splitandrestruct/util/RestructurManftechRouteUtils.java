// Stand-in for the master-data application's restructure route helper (kd.bd.mpdm); declared, behaviour in issue 8.
package kd.bd.mpdm.business.splitandrestruct.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RestructurManftechRouteUtils {

	public static DynamicObject getManftechByOrderEntryId(Long orderEntryId) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}

	public static void setToEntryentity(IDataModel model, DynamicObject manftech, DynamicObject route, String splitOprNo) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
