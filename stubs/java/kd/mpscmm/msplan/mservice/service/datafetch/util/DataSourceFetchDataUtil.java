// Stand-in for the supply-chain planning application's data-source fetch helper (kd.mpscmm); declared, behaviour in issue 5.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class DataSourceFetchDataUtil {

	public static DataSet getDataSetByModel(Long dataSourceId, QFilter filter) {
		throw new UnsupportedOperationException("issue 5: Work orders");
	}
}
