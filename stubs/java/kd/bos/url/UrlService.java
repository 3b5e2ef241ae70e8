// Stand-in for the platform's URL service: the data file's context "domainContextUrl", else http://localhost.
package kd.bos.url;

import kd.bos.host.Store;

public class UrlService {
	public static String getDomainContextUrl() {
		String url = Store.get().context().getString("domainContextUrl");
		return url == null ? "http://localhost" : url;
	}
}
