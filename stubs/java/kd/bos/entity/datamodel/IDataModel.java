// Stand-in for the platform's form data model: the open form's data entity, its fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectType getDataEntityType();

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	void setItemValueByID(String key, Object id);

	void setItemValueByID(String key, Object id, int row);

	void setItemValueByNumber(String key, String number);

	void beginInit();

	void endInit();

	void updateCache();

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getEntryRowEntity(String entry, int row);

	int getEntryRowCount(String entry);

	int getEntryCurrentRowIndex(String entry);

	int createNewEntryRow(String entry);

	int insertEntryRow(String entry, int row);

	void deleteEntryData(String entry);
}
