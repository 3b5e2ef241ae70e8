// Stand-in for the platform's report query parameter: custom values handed to the report query.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
	private final Map<String, Object> customParam = new LinkedHashMap<>();

	public Map<String, Object> getCustomParam() {
		return customParam;
	}
}
