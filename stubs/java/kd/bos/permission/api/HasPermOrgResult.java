// Stand-in for the platform's answer to "in which orgs does the user hold a permission".
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
	private final List<Long> orgs;
	private final boolean allOrgs;

	public HasPermOrgResult(List<Long> orgs, boolean allOrgs) {
		this.orgs = orgs;
		this.allOrgs = allOrgs;
	}

	public List<Long> getHasPermOrgs() {
		return orgs;
	}

	public boolean hasAllOrgPerm() {
		return allOrgs;
	}
}
