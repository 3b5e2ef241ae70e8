// Stand-in for the platform's report result grid: its rows are the data file's records of the report form.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Store;
import kd.bos.host.View;

public class ReportList extends Control {
	public ReportList(String key, View view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		view.listen("link:" + key, listener);
	}

	public IReportListModel getReportModel() {
		return row -> Store.get().find(view.getEntityId(), null).get(row);
	}
}
