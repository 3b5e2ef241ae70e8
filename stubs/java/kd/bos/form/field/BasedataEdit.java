// Stand-in for the platform's reference (base data) field editor and its picker listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.View;

public class BasedataEdit extends Control {
	public BasedataEdit(String key, View view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		view.listen("f7:" + key, listener);
	}
}
