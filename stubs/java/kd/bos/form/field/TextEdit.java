// Stand-in for the platform's text field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.View;

public class TextEdit extends Control {
	public TextEdit(String key, View view) {
		super(key, view);
	}

	/** The entry holding the field, null for a header field. */
	public String getEntryKey() {
		return view.model.entryOf(key);
	}
}
