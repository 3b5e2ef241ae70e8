// Stand-in for the supply-chain lot master file service, called by name: bills' lot fields from "mpscmm_lotbillconfig" records.
package kd.mpscmm.mscommon.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/* mpscmm_lotbillconfig {billform, entryname, lotnumfield (entry.field), lotidfield, materialfield (of the entry row)} */
public class LotMainFileService {

	public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billForm, String entryName, DynamicObject bill, String lotnumField) {
		return new LinkedHashSet<>(configs(billForm, lotnumField, new QFilter("entryname", "=", entryName)));
	}

	/** Lots of the row's material; null when the bill has no configuration or the row no material. */
	public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject row, String lotnumField) {
		List<DynamicObject> configs = configs(bill.getDataEntityType().getName(), lotnumField, null);
		DynamicObject material = configs.isEmpty() ? null : row.getDynamicObject(configs.get(0).getString("materialfield"));
		return material == null ? null : new QFilter("material", "=", material.getPkValue());
	}

	private static List<DynamicObject> configs(String billForm, String lotnumField, QFilter more) {
		return Store.get().find("mpscmm_lotbillconfig",
				new QFilter[] { new QFilter("billform", "=", billForm).and("lotnumfield", "=", lotnumField), more });
	}
}
