// Stand-in for the platform's close callback: the plug-in class and action id told when a shown form closes.
package kd.bos.form;

public class CloseCallBack {
	private final String className;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.className = plugin.getClass().getName();
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
