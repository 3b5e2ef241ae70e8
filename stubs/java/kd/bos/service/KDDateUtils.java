// Stand-in for the platform's date utilities: now() is the server time of TimeServiceHelper.
package kd.bos.service;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class KDDateUtils {
	public static Date now() {
		return TimeServiceHelper.now();
	}
}
