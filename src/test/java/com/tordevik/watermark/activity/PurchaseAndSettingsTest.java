/*
 * Checks, under Robolectric, what taps on the purchase screen and the settings list lead to. Buy
 * and restore attempts leave the checked SKUs unpaid and show a snackbar, closing or going back
 * returns RESULT_OK, and each settings row starts its own intent. Helpers run queued main-looper
 * work before each assertion.
 */
package com.tordevik.watermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.PurchaseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/**
 * tapRow uses findViewHolderForAdapterPosition, which returns null for rows that are not laid out,
 * so this 1000dp-tall screen has to fit every row tapped, up to position 9.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PurchaseAndSettingsTest {

    /**
     * Gives an empty string when no snackbar is shown, so the startsWith checks fail as assertions
     * rather than throwing NullPointerException.
     */
    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Idling after setup() runs the work the screen posted while starting, so each test begins
     * from a settled screen.
     */
    private static PurchaseActivity startPurchase(Intent intent) {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void buyingFromTheStoreStandInUnlocksNothing() {
        PurchaseActivity activity = startPurchase(new Intent());
        MaterialButton proButton = activity.findViewById(R.id.tv_pro_button);
        assertEquals("PURCHASE", proButton.getText().toString());

        proButton.performClick();
        // The purchase result arrives through posted callbacks, so the looper runs before the
        // flags and the snackbar are read.
        ShadowLooper.idleMainLooper();

        assertFalse(PurchaseStore.isPurchased(activity, "sku_stickers"));
        assertFalse(PurchaseStore.isPurchased(activity, "sku_remove_ads"));
        assertTrue(snackbarText(activity).startsWith("Item unavailable for purchase"));
        assertEquals(View.VISIBLE, proButton.getVisibility());
    }

    @Test
    public void restoreFindsNoPurchase() {
        PurchaseActivity activity = startPurchase(new Intent());
        activity.findViewById(R.id.tv_restore).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(snackbarText(activity).startsWith("Purchase not found"));
        assertFalse(PurchaseStore.isPurchased(activity, "sku_stickers"));
    }

    @Test
    public void closingReturnsOk() {
        PurchaseActivity activity = startPurchase(new Intent());
        activity.findViewById(R.id.image_view_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only what its own
     * tap started, and gets null when the row started nothing.
     */
    private static Intent tapRow(SettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_settings);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsRowsStartTheirIntents() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertEquals(null, tapRow(activity, 0));

        Intent restore = tapRow(activity, 1);
        assertEquals(PurchaseActivity.class.getName(), restore.getComponent().getClassName());
        assertTrue(restore.getBooleanExtra("isRestore", false));

        Intent mail = tapRow(activity, 3);
        // The feedback row wraps the mail intent in EXTRA_INTENT, the form Intent.createChooser
        // produces, so the action and recipient are read from the inner intent.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("feedback@support.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("http://play.google.com/store/apps/details?id=com.tordevik.watermark",
                tapRow(activity, 4).getDataString());
        assertEquals(activity.getString(R.string.more_apps_url), tapRow(activity, 5).getDataString());
        assertEquals(activity.getString(R.string.privacy_policy_url), tapRow(activity, 6).getDataString());
        assertEquals(activity.getString(R.string.facebook_url), tapRow(activity, 8).getDataString());
        assertEquals(activity.getString(R.string.instagram_url), tapRow(activity, 9).getDataString());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void settingsRestoreOpensPurchaseInRestoreMode() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent restore = tapRow(settings, 1);

        PurchaseActivity purchase = startPurchase(restore);
        assertEquals(View.GONE, purchase.findViewById(R.id.tv_pro_button).getVisibility());
        // The not-found message appears only once the looper's clock moves on. idleMainLooper with
        // a duration runs posted work due within two seconds, which the plain idle in
        // startPurchase does not.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(snackbarText(purchase).startsWith("Purchase not found"));
    }
}
