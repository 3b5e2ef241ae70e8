// Stand-in for the platform's inline style of a shown form (no UI here: sizes are not kept).
package kd.bos.form;

public class StyleCss {
	public void setHeight(String height) {
	}

	public void setWidth(String width) {
	}
}
