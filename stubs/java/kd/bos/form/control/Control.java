// Stand-in for the platform's form control: a key on a page of the host, whose listeners the page keeps.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.host.View;

public class Control {
	protected final String key;
	protected final View view;

	public Control(String key, View view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		view.listen("click:" + key, listener);
	}
}
