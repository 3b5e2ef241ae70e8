// Stand-in for the platform's operation result: success, and the errors (none here: operations succeed or are cancelled).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final boolean success;
	private final List<IOperateInfo> errors = new ArrayList<>();

	public OperationResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}
}
