// Stand-in for the platform's tab container: its active page and the forms shown in it as tabs.
package kd.bos.form.container;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.host.View;

public class Tab extends Control {
	public Tab(String key, View view) {
		super(key, view);
	}

	public void activeTab(String page) {
		view.record("tab " + key + ": " + page);
	}

	/** One item per open page shown into this tab. */
	public List<Control> getItems() {
		return view.host.pages.stream()
				.filter(p -> p.parent == view && key.equals(p.param.getOpenStyle().getTargetKey()))
				.map(p -> new Control(p.pageId, p)).collect(Collectors.toList());
	}
}
