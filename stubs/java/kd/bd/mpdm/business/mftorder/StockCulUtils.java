// Stand-in for the master-data application's stock-bill field-list helper (kd.bd.mpdm); declared, behaviour in issue 8.
package kd.bd.mpdm.business.mftorder;

public class StockCulUtils {

	public static String selectStockProperties(String entity) {
		throw new UnsupportedOperationException("issue 8: Restructure bill, part 2");
	}
}
