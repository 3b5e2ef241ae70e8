// Stand-in for the platform's request context: the user and org of the data file's "context" (userId, orgId).
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class RequestContext {
	private final JSONObject context = Store.get().context();

	public static RequestContext get() {
		return new RequestContext();
	}

	public long getCurrUserId() {
		return context.getLongValue("userId");
	}

	public long getUid() {
		return getCurrUserId();
	}

	public long getOrgId() {
		return context.getLongValue("orgId");
	}
}
