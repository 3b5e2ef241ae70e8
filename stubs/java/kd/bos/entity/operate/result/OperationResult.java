// Stand-in for the platform's operation result: success, and the errors of a refused operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success;
	private final List<IOperateInfo> errors = new ArrayList<>();

	public OperationResult(boolean success) {
		this.success = success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}
}
