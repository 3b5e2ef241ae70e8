// Stand-in for the platform's cancellable event before an operation runs (source: the FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeDoOperationEventArgs(FormOperate operate) {
		super(operate);
	}

	public ListSelectedRowCollection getListSelectedData() {
		return ((FormOperate) getSource()).getListSelectedData();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
