// Stand-in for the master-data application's production-department query (kd.bd.mpdm); declared, behaviour in issue 7.
package kd.bd.mpdm.business.productdept;

import java.util.Set;

public class ProductDeptQueryHelper {

	public static Set<Long> getProductDeptIds(Long orgId) {
		throw new UnsupportedOperationException("issue 7: Restructure bill, part 1");
	}
}
