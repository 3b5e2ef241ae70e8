// Stand-in for the platform's metadata service, over the store's entity types.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entity) {
		return new MainEntityType(Store.get().type(entity));
	}
}
