// Stand-in for the platform's form data model: the open form's data entity, entry rows, focus and change events.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class Model extends AbstractFormDataModel implements IBillModel {
	final View view;
	final DynamicObjectType type;
	DynamicObject data;
	final Set<String> changes = new LinkedHashSet<>();
	private final Map<String, Integer> focus = new HashMap<>();
	private boolean init;

	Model(View view, DynamicObjectType type, DynamicObject data) {
		this.view = view;
		this.type = type;
		this.data = data;
	}

	/** Replaces the data entity (a load or refresh) and fires afterLoadData and afterBindData. */
	void load(DynamicObject loaded) {
		data = loaded;
		changes.clear();
		focus.clear();
		for (AbstractFormPlugin p : view.plugins) {
			p.afterLoadData(new EventObject(view));
		}
		for (AbstractFormPlugin p : view.plugins) {
			p.afterBindData(new EventObject(view));
		}
	}

	/** The entry holding a field (a subentry: its parent entry), null for a header field. */
	public String entryOf(String field) {
		return type.fieldType(field) != null ? null : type.entryOf(field);
	}

	/** The type declaring a field: the form's, or that of the entry holding it. */
	DynamicObjectType typeOf(String field) {
		String entry = entryOf(field);
		return entry == null ? type : type.findEntryType(entry);
	}

	/** The reference x of a key "x_id", else the key. */
	String base(String key) {
		String x = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
		return typeOf(key).fieldType(key) == null && typeOf(x).refEntity(x) != null ? x : key;
	}

	public DynamicObject getDataEntity() {
		return data;
	}

	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPKValue() {
		return data.getPkValue();
	}

	public Object getValue(String key) {
		return getValue(key, -1);
	}

	/** Header fields ignore the row; an entry field without a row (-1) is read on the entry's current row. */
	public Object getValue(String key, int row) {
		int dot = key.indexOf('.');
		if (dot > 0 && "entry".equals(typeOf(key.substring(0, dot)).fieldType(key.substring(0, dot)))) {
			DynamicObject r = getEntryRowEntity(key.substring(0, dot), row);
			return r == null ? null : r.get(key.substring(dot + 1));
		}
		DynamicObject owner = owner(base(key), row);
		return owner == null ? null : owner.get(key);
	}

	private DynamicObject owner(String field, int row) {
		String entry = entryOf(field);
		return entry == null ? data : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
	}

	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	public void setValue(String key, Object value, int row) {
		String field = base(key);
		DynamicObjectType t = typeOf(field);
		if (t.fieldType(field) == null) {
			throw new IllegalArgumentException("field " + field + " is not in metadata/" + type.getName() + ".json");
		}
		String entry = entryOf(field);
		if (entry != null && row < 0) {
			row = getEntryCurrentRowIndex(entry);
		}
		DynamicObject owner = owner(field, row);
		if (owner == null) {
			return;
		}
		Object old = owner.get(field);
		Object value2 = t.convert(field, value);
		if (same(old, value2)) {
			return;
		}
		owner.set(field, value2);
		changes.add(field);
		if (!init) {
			PropertyChangedArgs args = new PropertyChangedArgs(t.getProperty(field),
					new ChangeData[] { new ChangeData(entry == null ? 0 : row, old, value2) });
			for (AbstractFormPlugin p : view.plugins) {
				p.propertyChanged(args);
			}
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	public void setItemValueByID(String key, Object id) {
		setValue(key, id, -1);
	}

	public void setItemValueByID(String key, Object id, int row) {
		setValue(key, id, row);
	}

	/** Sets the reference to the record of the referenced entity with that number (null when there is none). */
	public void setItemValueByNumber(String key, String number) {
		List<DynamicObject> found = Store.get().find(typeOf(key).refEntity(key),
				new QFilter[] { new QFilter("number", "=", number) });
		setValue(key, found.isEmpty() ? null : found.get(0), -1);
	}

	public void beginInit() {
		init = true;
	}

	public void endInit() {
		init = false;
	}

	/** Nothing to do: the stand-in keeps no data cache apart from the model. */
	public void updateCache() {
	}

	public boolean getDataChanged() {
		return !changes.isEmpty();
	}

	public String getChangeDesc() {
		return String.join(",", changes);
	}

	/** The rows of an entry; a subentry's are those of its parent entry's current row. */
	public DynamicObjectCollection getEntryEntity(String entry) {
		String parent = entryOf(entry);
		DynamicObject owner = parent == null ? data : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
		return owner == null ? new DynamicObjectCollection(type.findEntryType(entry))
				: owner.getDynamicObjectCollection(entry);
	}

	public DynamicObject getEntryRowEntity(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	/** The focused row: the last one the user touched, else the first (-1 when the entry is empty). */
	public int getEntryCurrentRowIndex(String entry) {
		Integer row = focus.get(entry);
		int count = getEntryRowCount(entry);
		return row == null ? (count > 0 ? 0 : -1) : Math.min(row, count - 1);
	}

	public void setEntryCurrentRowIndex(String entry, int row) {
		focus.put(entry, row);
	}

	public int createNewEntryRow(String entry) {
		return insertEntryRow(entry, getEntryRowCount(entry));
	}

	/** A new row with defaults (type defaults, then the data file's defaults of the entry) at that index; rows are renumbered (seq) and afterAddRow fires. */
	public int insertEntryRow(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		DynamicObject added = rows.addNew();
		Store.get().context("defaults", entry).forEach(added::set);
		rows.remove(rows.size() - 1);
		rows.add(row, added);
		renumber(rows);
		changes.add(entry);
		AfterAddRowEventArgs args = new AfterAddRowEventArgs(typeOf(entry).getProperty(entry),
				new RowDataEntity[] { new RowDataEntity(row) });
		for (AbstractFormPlugin p : view.plugins) {
			p.afterAddRow(args);
		}
		return row;
	}

	public void deleteEntryData(String entry) {
		getEntryEntity(entry).clear();
		changes.add(entry);
	}

	void deleteEntryRow(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		rows.remove(row);
		renumber(rows);
		changes.add(entry);
	}

	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}
}
