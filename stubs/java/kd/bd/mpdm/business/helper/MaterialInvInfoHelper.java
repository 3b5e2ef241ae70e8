// Stand-in for the master-data application's material inventory-info helper (kd.bd.mpdm): the bd_materialinventoryinfo record of a material that the org sees.
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialInvInfoHelper {

	public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
		QFilter filter = new QFilter("masterid", QCP.equals, material.getPkValue())
				.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", org.getLong("id")));
		return BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", filter.toArray());
	}
}
