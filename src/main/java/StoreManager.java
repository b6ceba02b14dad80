/*
 * Store calls only write to the Android info log under tag StoreManager. getPriceStringForProduct
 * returns the fixed text "$9.99" for every product id, and buying, loading and restoring make no
 * purchase.
 */
import android.util.Log;

public class StoreManager {

	public static String getPriceStringForProduct(String productId) {
        Log.i("StoreManager", "getPriceStringForProduct: " + productId);
		return "$9.99";
	}

	public static void buyItem(String productId) {
        Log.i("StoreManager", "buyItem: " + productId);
	}

	public static void loadProducts(int menuId) {
        Log.i("StoreManager", "loadProducts");
	}

	public static void restoreAllPurchases() {
        Log.i("StoreManager", "restoreAllPurchases");
	}

}
