// Stand-in for the platform's added entry row of an afterAddRow event.
package kd.bos.entity.datamodel;

public class RowDataEntity {
	private final int rowIndex;

	public RowDataEntity(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
