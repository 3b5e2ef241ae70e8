// Stand-in for the platform's save service: writes records back to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static void save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.get().save(obj);
		}
	}
}
