// Stand-in for the platform's server time: the data file's context "now" (a date string) when given, else the clock.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Store;

public class TimeServiceHelper {
	public static Date now() {
		Date now = Store.get().context().getDate("now");
		return now == null ? new Date() : now;
	}
}
