// Stand-in for the platform's multi-language text: a map of locale to text; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
	public void setLocaleValue(String value) {
		put("zh_CN", value);
	}

	public void setLocaleValue_en(String value) {
		put("en", value);
	}

	public void setLocaleValue_zh_CN(String value) {
		put("zh_CN", value);
	}

	public void setLocaleValue_zh_TW(String value) {
		put("zh_TW", value);
	}
}
