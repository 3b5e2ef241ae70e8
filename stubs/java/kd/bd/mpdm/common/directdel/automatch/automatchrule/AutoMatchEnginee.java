// Stand-in for the master-data application's direct-delivery auto-match engine (kd.bd.mpdm); declared, behaviour in issue 4.
package kd.bd.mpdm.common.directdel.automatch.automatchrule;

import kd.bos.form.IFormView;

public class AutoMatchEnginee {

	private final String srcEntry;
	private final String tarEntry;
	private final IFormView view;

	public AutoMatchEnginee(String srcEntry, String tarEntry, IFormView view) {
		this.srcEntry = srcEntry;
		this.tarEntry = tarEntry;
		this.view = view;
	}

	public void loadData() {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}
}
