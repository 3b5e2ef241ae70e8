// Stand-in for the platform's message dialog kinds.
package kd.bos.form;

public enum MessageTypes {
	Default
}
