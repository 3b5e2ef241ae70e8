// Stand-in for the platform's data entity state (kd.bos): whether the entity was loaded from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
