// Stand-in for the platform's application registry: records of entity "bos_devportal_bizapp" (id, number).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
	public static String getAppIdByAppNumber(String number) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", number).toArray());
		return app == null ? null : String.valueOf(app.get("id"));
	}
}
