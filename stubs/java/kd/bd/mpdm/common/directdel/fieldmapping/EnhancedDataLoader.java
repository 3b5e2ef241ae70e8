// Stand-in for the master-data application's direct-delivery field mapper (kd.bd.mpdm); declared, behaviour in issue 4.
package kd.bd.mpdm.common.directdel.fieldmapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnhancedDataLoader {

	private final String srcForm;
	private final String srcEntry;
	private final String tarForm;
	private final String tarEntry;

	public EnhancedDataLoader(String srcForm, String srcEntry, String tarForm, String tarEntry) {
		this.srcForm = srcForm;
		this.srcEntry = srcEntry;
		this.tarForm = tarForm;
		this.tarEntry = tarEntry;
	}

	public List<Map<String, Object>> loadData(Set<Object> entryIds) {
		throw new UnsupportedOperationException("issue 4: Direct delivery and stock-plan split");
	}
}
