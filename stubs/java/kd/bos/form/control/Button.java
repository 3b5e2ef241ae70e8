// Stand-in for the platform's button control.
package kd.bos.form.control;

import kd.bos.host.View;

public class Button extends Control {
	public Button(String key, View view) {
		super(key, view);
	}
}
