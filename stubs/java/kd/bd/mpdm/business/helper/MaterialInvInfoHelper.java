// Stand-in for the master-data application's material inventory-info helper (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class MaterialInvInfoHelper {

	public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
