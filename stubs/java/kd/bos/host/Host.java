// The host playing the platform for one user: opens forms with their plug-ins and runs the runner's commands.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class Host {
	/** Open pages, oldest first. Commands act on the newest page with plug-ins; select on the newest list, close on the newest child. */
	public final List<View> pages = new ArrayList<>();
	final List<String> out = new ArrayList<>();
	final Deque<Object[]> confirms = new ArrayDeque<>();
	/** Option variables the server side of an operation sets (runner: op KEY NAME=VALUE ...). */
	final Map<String, Map<String, String>> serverVars = new HashMap<>();
	/** Operations whose server side refuses, with its message (runner: fail KEY MESSAGE). */
	final Map<String, String> serverErrors = new HashMap<>();
	private final Map<String, Object> params = new LinkedHashMap<>();
	int pageCount;

	public Host(String dataFilePath) {
		Store.load(dataFilePath);
	}

	/** Runs the command lines and returns what the views recorded for the last one, one line per record. */
	public String exec(String... commandLines) {
		for (String commandLine : commandLines) {
			out.clear();
			pages.forEach(View::restoreShowParameter);
			String line = commandLine.trim();
			try {
				if (!line.isEmpty() && !line.startsWith("#")) {
					run(line.split("\\s+"), line);
				}
			} catch (Exception e) {
				out.add("exception: " + e);
			}
			MessageCenterServiceHelper.sent().forEach(m -> out.add("message sent: " + m));
			MessageCenterServiceHelper.sent().clear();
		}
		return String.join("\n", out);
	}

	private void run(String[] a, String line) throws Exception {
		View v = null;
		View list = null;
		for (View p : pages) {
			v = v == null || !p.plugins.isEmpty() ? p : v;
			list = p.isList() ? p : list;
		}
		if (v == null && !a[0].matches("open|copy|list|param|fail")) {
			out.add("no page is open");
			return;
		}
		switch (a[0]) {
		case "open":
		case "copy":
			open(a);
			break;
		case "list":
			list(a);
			break;
		case "param":
			params.put(a[1], json(rest(line, 2)));
			break;
		case "set":
			set(v, a[1], rest(line, 2));
			break;
		case "click":
			click(v, a[1]);
			break;
		case "item":
			Set<Object> items = new LinkedHashSet<>(v.listeners("item"));
			if (v.isList()) {
				items.addAll(v.plugins);
			}
			for (Object p : items) {
				((AbstractFormPlugin) p).itemClick(new ItemClickEvent(new Control(a[1], v), a[1]));
			}
			break;
		case "fail":
			serverErrors.put(a[1], line.substring(line.indexOf(a[1]) + a[1].length()).trim());
			break;
		case "op":
			Map<String, String> vars = new LinkedHashMap<>();
			for (int i = 2; i < a.length; i++) {
				vars.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			}
			if (!vars.isEmpty()) {
				serverVars.put(a[1], vars);
			}
			v.invokeOperation(a[1]);
			break;
		case "f7":
			f7(v, a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
			break;
		case "row":
			int[] rows = Arrays.stream(a, 2, a.length).mapToInt(Integer::parseInt).toArray();
			v.touch(a[1], rows[rows.length - 1]);
			v.selectRows.put(a[1], rows);
			for (Object l : v.listeners("row:" + a[1])) {
				((RowClickEventListener) l).entryRowClick(new RowClickEvent(v.getControl(a[1]), rows[rows.length - 1]));
			}
			break;
		case "cell":
			v.touch(a[1], Integer.parseInt(a[3]));
			for (Object l : v.listeners("cell:" + a[1])) {
				((CellClickListener) l).cellClick(new CellClickEvent(v.getControl(a[1]), a[2], Integer.parseInt(a[3])));
			}
			break;
		case "link":
			link(v, a[1], a[2]);
			break;
		case "select":
			select(list, Arrays.copyOfRange(a, 1, a.length));
			break;
		case "confirm":
			confirm(MessageBoxResult.valueOf(a[1]));
			break;
		case "close":
			close(line);
			break;
		case "query":
			query(v);
			break;
		case "show":
			show(v, new ArrayList<>(Arrays.asList(a).subList(1, a.length)));
			break;
		default:
			out.add("unknown command: " + a[0]);
		}
	}

	/** open FORM PLUGINS [PK] | copy FORM PLUGINS PK: a new session page with the plug-ins and their opening events. */
	private void open(String[] a) throws Exception {
		pages.clear();
		confirms.clear();
		Object pk = a.length > 3 ? id(a[3]) : null;
		if (pk != null && Store.get().load(a[1], pk) == null) {
			throw new IllegalArgumentException("no " + a[1] + " record " + pk);
		}
		boolean copy = "copy".equals(a[0]);
		BillShowParameter p = new BillShowParameter();
		p.setFormId(a[1]);
		p.setPkId(copy ? null : pk);
		p.setStatus(pk == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		View v = page(p, null, a[2]);
		if (copy) {
			v.model.data = Store.get().load(a[1], pk);
			clearIds(v.model.data);
		}
		for (AbstractFormPlugin plugin : v.plugins) {
			if (copy) {
				plugin.afterCopyData(new EventObject(v));
			} else if (pk == null) {
				plugin.afterCreateNewData(new EventObject(v));
			} else {
				plugin.afterLoadData(new EventObject(v));
			}
		}
		// Only afterBindData follows the data event here, whereas the platform also calls hooks
		// such as beforeBindData before it, which this host never calls.
		for (AbstractFormPlugin plugin : v.plugins) {
			plugin.afterBindData(new EventObject(v));
		}
		v.model.changes.clear();
	}

	/** list FORM PLUGIN [PARENT]: a list page of the entity, inside a plain page of PARENT when given. */
	private void list(String[] a) throws Exception {
		pages.clear();
		confirms.clear();
		View parent = null;
		if (a.length > 3) {
			FormShowParameter pp = new FormShowParameter();
			pp.setFormId(a[3]);
			parent = new View(this, pp, null);
		}
		ListShowParameter p = new ListShowParameter();
		p.setFormId(a[1]);
		p.setBillFormId(a[1]);
		page(p, parent, a[2]);
	}

	private View page(FormShowParameter p, View parent, String pluginNames) throws Exception {
		p.getCustomParams().putAll(params);
		params.clear();
		p.setAppId(Store.get().context().getString("appId"));
		View v = new View(this, p, parent);
		for (String name : pluginNames.split(",")) {
			if (!"-".equals(name)) {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
				plugin.setView(v);
				v.plugins.add(plugin);
			}
		}
		for (AbstractFormPlugin plugin : v.plugins) {
			plugin.registerListener(new EventObject(v));
		}
		return v;
	}

	private static void clearIds(DynamicObject d) {
		d.set("id", 0L);
		d.getDataEntityState().setFromDatabase(false);
		for (Map.Entry<String, String> f : d.getDynamicObjectType().fields().entrySet()) {
			if ("entry".equals(f.getValue())) {
				d.getDynamicObjectCollection(f.getKey()).forEach(Host::clearIds);
			}
		}
	}

	/** set FIELD JSON [ROW]: a trailing integer is the row. */
	private void set(View v, String field, String text) {
		int row = -1;
		int sp = text.lastIndexOf(' ');
		if (sp > 0 && text.substring(sp + 1).matches("-?\\d+")) {
			row = Integer.parseInt(text.substring(sp + 1));
			text = text.substring(0, sp).trim();
		}
		String entry = v.model.entryOf(v.model.base(field));
		if (entry != null && row >= 0) {
			v.touch(entry, row);
		}
		v.model.setValue(field, json(text), row);
	}

	private void click(View v, String key) {
		Control c = v.getControl(key) != null ? v.getControl(key) : new Control(key, v);
		BeforeClickEvent before = new BeforeClickEvent(c);
		for (Object l : v.listeners("click:" + key)) {
			((ClickListener) l).beforeClick(before);
		}
		if (before.isCancel()) {
			out.add("click " + key + ": cancelled");
			return;
		}
		for (Object l : v.listeners("click:" + key)) {
			((ClickListener) l).click(new EventObject(c));
		}
	}

	/** f7 FIELD [ROW]: the picker's list parameter goes through the beforeF7Select listeners; prints its filters. */
	private void f7(View v, String field, int row) {
		String entry = v.model.entryOf(field);
		if (entry != null && row >= 0) {
			v.touch(entry, row);
		} else if (entry != null) {
			row = v.model.getEntryCurrentRowIndex(entry);
		}
		DynamicObjectType t = v.model.typeOf(field);
		ListShowParameter p = new ListShowParameter();
		p.setFormId(t.refEntity(field));
		p.setBillFormId(t.refEntity(field));
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(v.getControl(field), t.getProperty(field), row, p);
		for (Object l : v.listeners("f7:" + field)) {
			((BeforeF7SelectListener) l).beforeF7Select(e);
		}
		List<Object> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
		filters.add(p.getListFilterParameter().getFilter());
		filters.remove(null);
		out.add("f7 " + field + ": " + (e.isCancel() ? "cancelled" : p.getBillFormId() + " filters=" + fmt(filters)
				+ (p.getCustomParams().isEmpty() ? "" : " params=" + fmt(p.getCustomParams()))));
	}

	/** link FIELD ROW: an entry's or the report's hyperlink; on a list page ROW is written PK[:ENTRYPK]. */
	private void link(View v, String field, String row) {
		if (v.isList()) {
			v.currentRow = v.row(row);
			HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(v.getControl("billlistap"), field, -1));
			for (AbstractFormPlugin p : v.plugins) {
				if (p instanceof AbstractListPlugin) {
					((AbstractListPlugin) p).billListHyperLinkClick(args);
				}
			}
			if (!args.isCancel()) {
				BillShowParameter bill = new BillShowParameter();
				bill.setFormId(v.getEntityId());
				bill.setPkId(v.currentRow.getPrimaryKeyValue());
				bill.setStatus(OperationStatus.VIEW);
				bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				v.showForm(bill);
			}
			return;
		}
		String key = v.model.entryOf(field);
		if (key != null) {
			v.touch(key, Integer.parseInt(row));
		} else {
			key = v.model.type.controls().entrySet().stream().filter(c -> "reportlist".equals(c.getValue()))
					.map(Map.Entry::getKey).findFirst().orElse(field);
		}
		HyperLinkClickEvent e = new HyperLinkClickEvent(v.getControl(key), field, Integer.parseInt(row));
		for (Object l : v.listeners("link:" + key)) {
			((HyperLinkClickListener) l).hyperLinkClick(e);
		}
	}

	/** select PK[:ENTRYPK] ...: the selection of the newest list page; its plug-ins get listRowClick. */
	private void select(View v, String[] rows) {
		if (v == null) {
			out.add("no list page is open");
			return;
		}
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		for (String r : rows) {
			selected.add(v.row(r));
		}
		v.selection.clear();
		v.selection.addAll(selected);
		v.currentRow = v.selection.isEmpty() ? null : v.selection.get(0);
		for (AbstractFormPlugin p : v.plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).listRowClick(new ListRowClickEvent(v.getControl("billlistap"), v.currentRow));
			}
		}
	}

	/** confirm Yes|No: answers the newest waiting confirm. */
	private void confirm(MessageBoxResult answer) {
		if (confirms.isEmpty()) {
			out.add("no confirm waits");
			return;
		}
		Object[] c = confirms.pop();
		View v = (View) c[0];
		ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), answer);
		for (AbstractFormPlugin p : new ArrayList<>(v.plugins)) {
			if (l.getPlugin() == null || l.getPlugin() == p) {
				p.confirmCallBack(e);
			}
		}
	}

	/** close [JSON]: closes the newest child page; without JSON a list returns its selection. */
	private void close(String line) {
		View child = null;
		for (View p : pages) {
			child = p.parent != null ? p : child;
		}
		if (child == null) {
			out.add("no child page");
			return;
		}
		String text = rest(line, 1);
		if (text != null) {
			child.returnData = refs(json(text));
		} else if (child.isList() && !child.selection.isEmpty()) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.addAll(child.selection);
			child.returnData = rows;
		}
		child.close();
	}

	/** Closes a page and those opened from it; its close callback reaches the parent's plug-in of that class. */
	void close(View v) {
		pages.removeIf(p -> {
			for (View a = p; a != null; a = a.parent) {
				if (a == v) {
					return true;
				}
			}
			return false;
		});
		out.add("closed: " + v.getEntityId() + " " + v.pageId);
		if (v.parent != null && v.param.getCloseCallBack() != null) {
			ClosedCallBackEvent e = new ClosedCallBackEvent(v, v.param.getCloseCallBack().getActionId(), v.returnData);
			for (AbstractFormPlugin p : new ArrayList<>(v.parent.plugins)) {
				if (p.getClass().getName().equals(v.param.getCloseCallBack().getClassName())) {
					p.closedCallBack(e);
				}
			}
		}
	}

	/** query (a report's filter page): verifyQuery, then beforeQuery; prints the query's custom params. */
	private void query(View v) {
		ReportQueryParam q = new ReportQueryParam();
		for (AbstractFormPlugin p : v.plugins) {
			if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(q)) {
				out.add("query: refused");
				return;
			}
		}
		for (AbstractFormPlugin p : v.plugins) {
			if (p instanceof AbstractReportFormPlugin) {
				((AbstractReportFormPlugin) p).beforeQuery(q);
			}
		}
		out.add("query: " + fmt(q.getCustomParam()));
	}

	/** show [FIELD ...]: the model's values (all header fields and entries by default); a list page prints its records. */
	private void show(View v, List<String> fields) {
		Model m = v.model;
		if (v.isList()) {
			for (DynamicObject d : Store.get().find(v.getEntityId(), v.filters())) {
				out.add(v.getEntityId() + " " + d.getPkValue()
						+ fields.stream().map(f -> " " + f + "=" + fmt(d.get(f))).collect(Collectors.joining()));
			}
			return;
		}
		if (fields.isEmpty()) {
			m.type.getProperties().forEach(p -> fields.add(p.getName()));
		}
		for (String f : fields) {
			String entry = m.entryOf(f);
			if ("entry".equals(m.typeOf(f).fieldType(f))) {
				DynamicObjectCollection rows = m.getEntryEntity(f);
				for (int i = 0; i < rows.size(); i++) {
					DynamicObject r = rows.get(i);
					out.add(f + "[" + i + "]: " + r.getDynamicObjectType().getProperties().stream()
							.map(IDataEntityProperty::getName).map(n -> n + "=" + fmt(r.get(n))).collect(Collectors.joining(", ")));
				}
			} else if (entry != null) {
				for (int i = 0; i < m.getEntryRowCount(entry); i++) {
					out.add(f + "[" + i + "] = " + fmt(m.getValue(f, i)));
				}
			} else {
				out.add(f + " = " + fmt(m.getValue(f)));
			}
		}
	}

	private static String rest(String line, int tokens) {
		String[] parts = line.split("\\s+", tokens + 1);
		return parts.length > tokens ? parts[tokens] : null;
	}

	/** A JSON value (an integer as Long); text that is not JSON stays text. */
	static Object json(String text) {
		Object o;
		try {
			o = JSON.parse(text);
		} catch (RuntimeException e) {
			o = text;
		}
		return o instanceof Integer ? Long.valueOf((Integer) o) : o;
	}

	/** Objects {"_entity": E, "id": N} in returned JSON become the records they name; E "entity.entry" names an entry row. */
	private static Object refs(Object o) {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			String[] e = String.valueOf(j.get("_entity")).split("\\.");
			for (DynamicObject d : e.length > 1 ? Store.get().find(e[0], null) : new ArrayList<DynamicObject>()) {
				for (DynamicObject r : d.getDynamicObjectCollection(e[1])) {
					if (String.valueOf(r.getPkValue()).equals(j.getString("id"))) {
						return r;
					}
				}
			}
			if (j.containsKey("_entity")) {
				return Store.get().loadRef(j.getString("_entity"), j.get("id"));
			}
			j.replaceAll((k, x) -> refs(x));
		} else if (o instanceof JSONArray) {
			((JSONArray) o).replaceAll(Host::refs);
		}
		return o;
	}

	/** A pk written by the user: a number is a Long. */
	static Object id(String s) {
		return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
	}

	/** One-line form of a value: references by pk, decimals plain, dates with time. */
	static String fmt(Object o) {
		if (o instanceof DynamicObject) {
			DynamicObject d = (DynamicObject) o;
			return d.containsProperty("fbasedataid") ? fmt(d.get("fbasedataid")) : String.valueOf(d.getPkValue());
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).entrySet().stream().map(e -> e.getKey() + "=" + fmt(e.getValue()))
					.collect(Collectors.joining(", ", "{", "}"));
		}
		if (o instanceof Collection || o instanceof Object[]) {
			Collection<?> c = o instanceof Collection ? (Collection<?>) o : Arrays.asList((Object[]) o);
			return c.stream().map(Host::fmt).collect(Collectors.joining(", ", "[", "]"));
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).stripTrailingZeros().toPlainString();
		}
		if (o instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
		}
		return String.valueOf(o);
	}
}
