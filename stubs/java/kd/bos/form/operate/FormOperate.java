// Stand-in for the platform's form operation: key, option variables, entity and the list selection it acts on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.View;

public class FormOperate extends AbstractOperate {
	private final OperateOption option;
	private final View view;

	public FormOperate(String operateKey, OperateOption option, View view) {
		super(operateKey);
		this.option = option;
		this.view = view;
	}

	public OperateOption getOption() {
		return option;
	}

	public String getEntityId() {
		return view.getEntityId();
	}

	public ListSelectedRowCollection getListSelectedData() {
		return view.selection;
	}
}
