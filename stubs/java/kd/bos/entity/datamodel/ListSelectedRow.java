// Stand-in for the platform's selected list row: record pk, entry pk, bill number and main org.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private final Object entryPrimaryKeyValue;
	private final String billNo;
	private final long mainOrgId;

	public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo, long mainOrgId) {
		this.primaryKeyValue = primaryKeyValue;
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
		this.billNo = billNo;
		this.mainOrgId = mainOrgId;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public long getMainOrgId() {
		return mainOrgId;
	}

	@Override
	public String toString() {
		return entryPrimaryKeyValue == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + ":" + entryPrimaryKeyValue;
	}
}
