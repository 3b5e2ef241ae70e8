// Stand-in for the platform's confirm dialog kinds.
package kd.bos.form;

public enum ConfirmTypes {
	Default
}
