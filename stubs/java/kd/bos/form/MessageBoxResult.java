// Stand-in for the platform's confirm dialog answers (an OK answer is given as Yes).
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No
}
