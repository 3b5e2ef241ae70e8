// Stand-in for the platform's report result model: one row of the result.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
	DynamicObject getRowData(int row);
}
