// Stand-in for the platform's event after an operation ran (source: the FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final OperationResult result;

	public AfterDoOperationEventArgs(FormOperate operate, OperationResult result) {
		super(operate);
		this.result = result;
	}

	public String getOperateKey() {
		return ((FormOperate) getSource()).getOperateKey();
	}

	public OperationResult getOperationResult() {
		return result;
	}
}
