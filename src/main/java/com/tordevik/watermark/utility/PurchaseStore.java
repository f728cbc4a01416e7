/*
 * Keeps purchase flags and string values in one private SharedPreferences file. Each call reopens
 * that file through prefs. Writes use apply, so reads later in the same process already see the
 * new value.
 */
package com.tordevik.watermark.utility;

import android.content.Context;
import android.content.SharedPreferences;

// What the store has confirmed as bought, and the prices it last gave; nothing is paid until then
public class PurchaseStore {
    private static final String PREFS = "purchase_store";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isPurchased(Context context, String sku) {
        // An SKU never written reads as false, meaning not bought.
        return prefs(context).getBoolean(sku, false);
    }

    public static void setFlag(Context context, String sku, boolean purchased) {
        prefs(context).edit().putBoolean(sku, purchased).apply();
    }

    public static String getPreference(Context context, String key) {
        // A key never stored reads as "0", not null.
        return prefs(context).getString(key, "0");
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
