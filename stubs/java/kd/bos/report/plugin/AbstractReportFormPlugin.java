// Stand-in for the platform's base report filter plug-in: checks and fills the query before the report runs.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}
}
