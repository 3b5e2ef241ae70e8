// Stand-in for the platform's form, bill and list views: one page of the host, recording what it shows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;

public class View implements IBillView, IListView {
	public final Host host;
	public final String pageId;
	public final FormShowParameter param;
	public final View parent;
	public final Model model;
	final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, List<Object>> listeners = new HashMap<>();
	/** Selected rows of each entry grid (0-based). */
	public final Map<String, int[]> selectRows = new HashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	/** The show parameter's custom params as kept: at open, or at the last cacheFormShowParameter(). */
	private final Map<String, Object> keptParams;
	/** The user's selection on a list page, and its current (clicked) row. */
	public final ListSelectedRowCollection selection = new ListSelectedRowCollection();
	public ListSelectedRow currentRow;
	Object returnData;
	String lastEntry;

	/** A page of the form (a list page for a ListShowParameter); a bill with a pk shows that record. */
	View(Host host, FormShowParameter param, View parent) {
		this.host = host;
		this.param = param;
		this.parent = parent;
		param.setPageId("page" + (++host.pageCount));
		this.pageId = param.getPageId();
		keptParams = new LinkedHashMap<>(param.getCustomParams());
		Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
		DynamicObject data = pk == null ? null : Store.get().load(getEntityId(), pk);
		model = new Model(this, Store.get().type(getEntityId()), data != null ? data : Store.get().newObject(getEntityId()));
		if (data == null && !isList()) {
			Store.get().context("defaults", getEntityId()).forEach(model.data::set);
		}
		Store.get().context("pagecache", getEntityId()).forEach((k, x) -> pageCache.put(k, String.valueOf(x)));
		host.pages.add(this);
	}

	public boolean isList() {
		return param instanceof ListShowParameter;
	}

	public void record(String line) {
		host.out.add(line.replace("\r", "").replace("\n", "\\n"));
	}

	public void listen(String key, Object listener) {
		listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
	}

	/** Adds a plug-in to the page: a stand-in service that waits for a callback of its own. */
	public void addPlugin(AbstractFormPlugin plugin) {
		plugin.setView(this);
		plugins.add(plugin);
	}

	List<Object> listeners(String key) {
		return listeners.getOrDefault(key, Collections.emptyList());
	}

	/** The user touches a row of an entry: it gets the focus and is the grid's selection. */
	void touch(String entry, int row) {
		model.setEntryCurrentRowIndex(entry, row);
		selectRows.put(entry, new int[] { row });
		lastEntry = entry;
	}

	/** The filters of a list page. */
	QFilter[] filters() {
		List<QFilter> filters = new ArrayList<>();
		if (isList()) {
			filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
			filters.add(((ListShowParameter) param).getListFilterParameter().getFilter());
			filters.remove(null);
		}
		return filters.toArray(new QFilter[0]);
	}

	/** A row of the list written PK[:ENTRYPK]: the record must be one the list shows. */
	ListSelectedRow row(String token) {
		String[] pks = token.split(":");
		for (DynamicObject d : Store.get().find(getEntityId(), filters())) {
			if (String.valueOf(d.getPkValue()).equals(pks[0])) {
				DynamicObject org = d.getDynamicObject("org");
				return new ListSelectedRow(d.getPkValue(), pks.length > 1 ? Host.id(pks[1]) : null, d.getString("billno"),
						org == null ? 0L : org.getLong("id"));
			}
		}
		throw new IllegalArgumentException("the list " + getEntityId() + " does not show " + pks[0]);
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		DynamicObjectType t = model.typeOf(key);
		String fieldType = t.fieldType(key);
		Object kind = model.type.controls().get(key);
		Control c;
		if (isList() && "billlistap".equals(key) || "billlist".equals(kind)) {
			c = new BillList(key, this);
		} else if (t.refEntity(key) != null) {
			c = new BasedataEdit(key, this);
		} else if ("text".equals(fieldType)) {
			c = new TextEdit(key, this);
		} else if ("entry".equals(fieldType)) {
			c = model.type.findEntryType(key).isTree() ? new TreeEntryGrid(key, this) : new EntryGrid(key, this);
		} else if ("button".equals(kind)) {
			c = new Button(key, this);
		} else if ("tab".equals(kind)) {
			c = new Tab(key, this);
		} else if ("reportlist".equals(kind)) {
			c = new ReportList(key, this);
		} else if (fieldType != null || kind != null) {
			c = new Control(key, this);
		} else {
			return null;
		}
		return (T) c;
	}

	public IDataModel getModel() {
		return model;
	}

	public FormShowParameter getFormShowParameter() {
		return param;
	}

	public Map<String, String> getPageCache() {
		return pageCache;
	}

	public IFormView getView(String pageId) {
		return host.pages.stream().filter(p -> p.pageId.equals(pageId)).findFirst().orElse(null);
	}

	public IFormView getParentView() {
		return parent;
	}

	public String getEntityId() {
		String list = isList() ? ((ListShowParameter) param).getBillFormId() : null;
		return list != null ? list : param.getFormId();
	}

	public String getBillFormId() {
		return getEntityId();
	}

	public OperationResult invokeOperation(String key) {
		return invokeOperation(key, OperateOption.create());
	}

	/** beforeDoOperation; unless cancelled the operation runs (or its server side refuses), its server-side variables are set, afterDoOperation. */
	public OperationResult invokeOperation(String key, OperateOption option) {
		FormOperate op = new FormOperate(key, option, this);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
		for (AbstractFormPlugin p : plugins) {
			p.beforeDoOperation(before);
		}
		OperationResult result = new OperationResult(!before.isCancel());
		if (before.isCancel()) {
			record("op " + key + " (" + getEntityId() + "): cancelled");
			return result;
		}
		String refusal = host.serverErrors.get(key);
		if (refusal != null) {
			result.setSuccess(false);
			result.getAllErrorOrValidateInfo().add(() -> refusal);
			record("op " + key + " (" + getEntityId() + "): failed: " + refusal);
		} else {
			run(key);
			host.serverVars.getOrDefault(key, Collections.emptyMap()).forEach(option::setVariableValue);
			String vars = option.toString();
			record("op " + key + " (" + getEntityId() + "): ok" + ("{}".equals(vars) ? "" : " " + vars));
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			p.afterDoOperation(after);
		}
		return result;
	}

	private void run(String key) {
		switch (key) {
		case "save":
			Store.get().save(model.data);
			model.changes.clear();
			break;
		case "refresh":
			DynamicObject loaded = Store.get().load(getEntityId(), model.data.getPkValue());
			model.load(loaded != null ? loaded : model.data);
			break;
		case "newentry":
			String entry = entry();
			touch(entry, model.createNewEntryRow(entry));
			break;
		case "deleteentry":
			int[] rows = new EntryGrid(entry(), this).getSelectRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				model.deleteEntryRow(entry(), rows[i]);
			}
			selectRows.remove(entry());
			break;
		// Operation keys other than these four change no data here, whereas the platform runs that
		// operation's server-side work.
		default:
			break;
		}
	}

	/** The entry of newentry/deleteentry: the one the user last touched, else the form's first entry. */
	private String entry() {
		if (lastEntry != null) {
			return lastEntry;
		}
		for (IDataEntityProperty p : model.type.getProperties()) {
			if ("entry".equals(model.type.fieldType(p.getName()))) {
				return p.getName();
			}
		}
		throw new IllegalStateException(getEntityId() + " has no entry");
	}

	/** Opens a child page and records it. */
	public void showForm(FormShowParameter p) {
		View child = new View(host, p, this);
		StringBuilder s = new StringBuilder("form opened: ").append(child.getEntityId());
		if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
			s.append(" pk=").append(((BillShowParameter) p).getPkId());
		}
		if (p.getStatus() != null) {
			s.append(" status=").append(p.getStatus());
		}
		if (p.getOpenStyle().getShowType() != null) {
			s.append(" show=").append(p.getOpenStyle().getShowType());
		}
		if (p.getOpenStyle().getTargetKey() != null) {
			s.append(" target=").append(p.getOpenStyle().getTargetKey());
		}
		if (!p.getCustomParams().isEmpty()) {
			s.append(" params=").append(Host.fmt(p.getCustomParams()));
		}
		if (child.isList()) {
			s.append(((ListShowParameter) p).isMultiSelect() ? " multi" : "");
			s.append(" filters=").append(Host.fmt(child.filters()));
		}
		if (p.getCloseCallBack() != null) {
			String cls = p.getCloseCallBack().getClassName();
			s.append(" callback=").append(cls.substring(cls.lastIndexOf('.') + 1)).append(':')
					.append(p.getCloseCallBack().getActionId());
		}
		record(s.append(" page=").append(child.pageId).toString());
	}

	public void showTipNotification(String message) {
		record("tip: " + message);
	}

	public void showErrorNotification(String message) {
		record("error: " + message);
	}

	public void showSuccessNotification(String message) {
		record("success: " + message);
	}

	public void showMessage(String message) {
		record("message: " + message);
	}

	/**
	 * The message type is ignored here and only text and detail are recorded, where the platform
	 * shows a message box styled by that type.
	 */
	public void showMessage(String message, String detail, MessageTypes type) {
		record("message: " + message + " | " + detail);
	}

	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(message, options, ConfirmTypes.Default, listener);
	}

	/** Records the confirm; it waits for the runner's confirm command. */
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		record("confirm " + listener.getCallBackId() + " (" + options + "): " + message);
		host.confirms.push(new Object[] { listener.getView() != null ? listener.getView() : this, listener });
	}

	/**
	 * The controls' enabled state is only recorded here, not kept, unlike the platform, where it
	 * changes what the user can edit on the page.
	 */
	public void setEnable(Boolean enable, String... keys) {
		recordKeys("enable " + enable + ": ", keys);
	}

	public void setEnable(Boolean enable, int row, String... keys) {
		recordKeys("enable " + enable + " row " + row + ": ", keys);
	}

	public void setVisible(Boolean visible, String... keys) {
		recordKeys("visible " + visible + ": ", keys);
	}

	/** Keys set alike one after another share one record. */
	private void recordKeys(String prefix, String[] keys) {
		int last = host.out.size() - 1;
		if (last >= 0 && host.out.get(last).startsWith(prefix)) {
			host.out.set(last, host.out.get(last) + "," + String.join(",", keys));
		} else {
			record(prefix + String.join(",", keys));
		}
	}

	/** The stand-in has no client to refresh: the model is what the page shows. */
	public void updateView() {
	}

	public void updateView(String key) {
	}

	public void updateView(String key, int row) {
	}

	/** Keeps the show parameter as it is now for the page's later requests; records what the client would get. */
	public void cacheFormShowParameter() {
		keptParams.clear();
		keptParams.putAll(param.getCustomParams());
		String billType = param instanceof BillShowParameter ? ((BillShowParameter) param).getBillTypeId() : null;
		record("show parameter cached" + (billType == null ? "" : ": billtype=" + billType));
	}

	/** A new user action starts from the show parameter as kept. */
	void restoreShowParameter() {
		param.getCustomParams().clear();
		param.getCustomParams().putAll(keptParams);
	}

	public void close() {
		host.close(this);
	}

	public void returnDataToParent(Object data) {
		returnData = data;
		record("return data: " + Host.fmt(data));
	}

	public void sendFormAction(IFormView view) {
		record("form action sent: " + ((View) view).getEntityId() + " " + ((View) view).pageId);
	}
}
