// Stand-in for the platform's confirm dialog buttons.
package kd.bos.form;

public enum MessageBoxOptions {
	YesNo, OKCancel
}
