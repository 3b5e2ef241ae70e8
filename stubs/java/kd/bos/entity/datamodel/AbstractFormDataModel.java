// Stand-in for the platform's base data model: whether the data changed since it was loaded or saved.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
	public abstract boolean getDataChanged();

	public abstract String getChangeDesc();
}
