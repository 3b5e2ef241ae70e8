package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Child work orders: the child-consumption page and the check for entries that have children. */
public class OrderGenChildOrderUtils {

	/** A modal page of formId whose close reaches the plug-in with actionId. */
	public static FormShowParameter createShowParameter(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCaption(caption);
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		return p;
	}

	/** Seqs of the order's entries that child orders (entries with srcbillentryid) were generated from. */
	public static List<String> queryExistsChildOrder(String entity, Object pk, Object billNo, List<Object> entryIds) {
		Set<Object> parents = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "treeentryentity.srcbillentryid",
				new QFilter[] { new QFilter("treeentryentity.srcbillentryid", "in", entryIds) })) {
			parents.add(row.get("treeentryentity.srcbillentryid"));
		}
		List<String> seqs = new ArrayList<>();
		if (!parents.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query(entity, "treeentryentity.seq",
					new QFilter[] { new QFilter("id", "=", pk), new QFilter("treeentryentity.id", "in", parents) })) {
				seqs.add(row.getString("treeentryentity.seq"));
			}
		}
		return seqs;
	}
}
