// Stand-in for the supply-chain planning application's data-source fetch helper (kd.mpscmm): the bill entries a data source covers.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {

	/**
	 * The entries (srcentry) of the msplan_datasource's bill entity (srcentity) that meet all its conditions
	 * (entryentity: field, cp, value) and the filter; one row each with "entryentity.billentryid".
	 */
	public static DataSet getDataSetByModel(Long dataSourceId, QFilter filter) {
		DynamicObject source = Store.get().load("msplan_datasource", dataSourceId);
		List<QFilter> filters = new ArrayList<>();
		filters.add(filter);
		for (DynamicObject c : source.getDynamicObjectCollection("entryentity")) {
			filters.add(new QFilter(c.getString("field"), c.getString("cp"), c.getString("value")));
		}
		return QueryServiceHelper.queryDataSet("datasource", source.getString("srcentity"), source.getString("srcentry")
				+ ".id as entryentity.billentryid", filters.toArray(new QFilter[0]), null);
	}
}
