// Stand-in for the platform's event before a reference picker opens: its list parameter can be filtered or cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;
	private final int row;
	private final ListShowParameter parameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter parameter) {
		super(source);
		this.property = property;
		this.row = row;
		this.parameter = parameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	/**
	 * The getter is typed as ListShowParameter here, whereas the platform's returns
	 * FormShowParameter, which callers cast.
	 */
	public ListShowParameter getFormShowParameter() {
		return parameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
