// Stand-in for the platform's confirm callback: the callback id and the plug-in (all plug-ins when none) answered.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IFormPlugin plugin;
	private IFormView view;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
