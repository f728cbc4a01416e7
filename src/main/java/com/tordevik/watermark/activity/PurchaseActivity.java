/*
 * Runs an in-app purchase screen for a stickers product, using the billing library and a local
 * flag and price store (PurchaseStore). onCreate reads the restore extra, sets up the views, reads
 * the stored ownership flags and then connects the billing client. Once connected, the purchase
 * history is queried, each SKU found is flagged locally, and product details are fetched to fill
 * in prices. The pro button starts a purchase from cached details or queries them first, and the
 * restore button re-reads owned purchases and acknowledges any not yet acknowledged. The async
 * billing callbacks share skuDetails and the hasRemoveAds/hasStickers flags.
 */
package com.tordevik.watermark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.PurchaseStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set from the "isRestore" intent extra before initViews runs, so the screen can start the
     * restore flow on its own.
     */
    private boolean isRestore = false;

    private BillingClient billingClient;
    /**
     * Cached ownership flags, seeded from PurchaseStore in onCreate and refreshed when billing
     * connects or purchases update; if either is true, the pro button is hidden.
     */
    private boolean hasRemoveAds = false, hasStickers = false;
    /**
     * Holds the latest SKU details; both details callbacks replace its contents, and
     * startStickerPurchase searches it before issuing a new query.
     */
    private ArrayList<SkuDetails> skuDetails = new ArrayList<>();

    private ProgressBar progressBar;
    private MaterialButton proButton;
    private ConstraintLayout rootLayout;

    /**
     * The history result arrives asynchronously at onPurchaseHistoryResult, which then chains into
     * loadSkuDetails.
     */
    private void queryPurchaseHistory() {
        PurchaseHistoryResponseListener purchaseHistoryResponseListener = (BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) -> onPurchaseHistoryResult(billingResult, purchaseHistoryRecords);
        billingClient.queryPurchaseHistoryAsync("inapp", purchaseHistoryResponseListener);
    }

    /**
     * Queries details for the given SKU plus both known SKUs in one request, so the given SKU can
     * appear twice in the list; results go to onSkuDetailsResult, which stores the prices.
     */
    private void loadSkuDetails(String missingSku) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(missingSku);
        skuList.add("sku_remove_ads");
        skuList.add("sku_stickers");
        params.setSkusList(skuList);
        params.setType("inapp");
        SkuDetailsResponseListener skuDetailsListener = (BillingResult billingResult, List<SkuDetails> skuDetailsList1) -> onSkuDetailsResult(billingResult, skuDetailsList1);
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
    }

    /**
     * Fixed scan order used by onPurchaseHistoryResult; the first entry missing from the history
     * is the one passed to loadSkuDetails.
     */
    private String[] getSkuIds() {
        return new String[]{"sku_remove_ads", "sku_stickers"};
    }

    /**
     * Pending purchases and the update listener must be set on the builder before build();
     * startConnection returns at once and its callback runs later.
     */
    private void setupBillingClient() {
        PurchasesUpdatedListener purchasesUpdatedListener = (BillingResult billingResult, List<Purchase> purchases) -> onPurchasesUpdated(billingResult, purchases);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(purchasesUpdatedListener);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // History is queried and the flags are re-read only on a successful connection;
                // owning either product hides the purchase button.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchaseHistory();
                    hasRemoveAds = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
                    hasStickers = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");
                    if (hasRemoveAds || hasStickers) {
                        proButton.setVisibility(View.GONE);
                    }
                }
            }

            // No reconnect is attempted; restorePurchases checks isReady and does nothing while
            // the client is disconnected.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Runs right after startConnection, using the flags onCreate already read from
        // PurchaseStore, so a stored purchase can hide the button without waiting for the setup
        // callback.
        if (!billingClient.isReady()) {
            if (hasRemoveAds || hasStickers) {
                proButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the views, routes all three buttons to onClick and labels the pro button from the
     * stored sticker price.
     */
    private void initViews() {

        rootLayout = findViewById(R.id.layout_purchase);
        progressBar = findViewById(R.id.progressBar);
        ImageView closeButton = (AppCompatImageView) findViewById(R.id.image_view_close);
        proButton = findViewById(R.id.tv_pro_button);
        MaterialButton restoreButton = findViewById(R.id.tv_restore);

        closeButton.setOnClickListener(this);
        proButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        String stickerPrice = PurchaseStore.getPreference(getApplicationContext(), "all_sticker_price");
        // A stored price of "0" gives the label PURCHASE; any other value, e.g. "$1.99", gives
        // "only $1.99".
        proButton.setText(stickerPrice.equals("0") ? "PURCHASE" : "only " + stickerPrice);

        // In restore mode the pro button is hidden and the restore button is clicked in code after
        // one second, taking the same path as a user tap.
        if (isRestore) {
            proButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(restoreButton::performClick, 1000);
        }
    }

    /**
     * Always reports RESULT_OK to the caller, whether or not anything was bought; the close button
     * also ends up here.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_close:
                onBackPressed();
                break;
            case R.id.tv_pro_button:
                progressBar.setVisibility(View.VISIBLE);
                // Posting defers the purchase to a later pass of the message loop, so the progress
                // bar shown on the line above can be drawn first.
                new Handler().post(this::startStickerPurchase);
                break;
            case R.id.tv_restore:
                progressBar.setVisibility(View.VISIBLE);
                restorePurchases();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_purchase);

        Intent intent = getIntent();
        // The default false is kept unless the extra is present.
        if (intent.hasExtra("isRestore")) {
            isRestore = intent.getBooleanExtra("isRestore", false);
        }

        initViews();

        // Read before setupBillingClient so that the visibility check right after startConnection
        // sees the stored ownership.
        hasRemoveAds = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
        hasStickers = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");

        setupBillingClient();
    }

    /**
     * Collects the SKUs in the history, flags each one in PurchaseStore, then picks the first
     * known SKU not among them for loadSkuDetails. Example: a history holding only sku_remove_ads
     * gives foundSkus [sku_remove_ads], so sku_stickers is chosen.
     */
    private void onPurchaseHistoryResult(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
        List<String> foundSkus = new ArrayList<>();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecords != null) {
            for (PurchaseHistoryRecord purchaseRecord : purchaseHistoryRecords) {
                String sku = purchaseRecord.getSku();
                foundSkus.add(sku);
                PurchaseStore.setFlag(getApplicationContext(), sku, true);
                if (purchaseRecord.getSku().equals("sku_remove_ads")) {
                    PurchaseStore.setFlag(getApplicationContext(), purchaseRecord.getSku(), true);
                }
                if (purchaseRecord.getSku().equals("sku_stickers")) {
                    PurchaseStore.setFlag(getApplicationContext(), purchaseRecord.getSku(), true);
                    break;
                }
            }
        }

        String sku = "";
        // Find the first SKU not occurring in the user's purchase history.
        for (String s : getSkuIds()) {
            if (!foundSkus.contains(s)) {
                sku = s;
                break;
            }
        }

        loadSkuDetails(sku);
    }

    /**
     * On success, replaces the cached details and stores each known SKU's price under its
     * preference key; only the sticker price relabels the button, using the same "0" rule as
     * initViews.
     */
    private void onSkuDetailsResult(BillingResult response, List<SkuDetails> skuDetailsList) {
        if (response.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            skuDetails.clear();
            skuDetails.addAll(skuDetailsList);
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("sku_remove_ads")) {
                    PurchaseStore.setString(getApplicationContext(), "remove_ads_price", price);
                } else if (sku.equals("sku_stickers")) {
                    PurchaseStore.setString(getApplicationContext(), "all_sticker_price", price);
                    proButton.setText(price.equals("0") ? "PURCHASE" : "only " + price);
                }
            }
        }
    }

    /**
     * Called by the billing client after a purchase flow. It reloads owned in-app purchases from
     * the client rather than using the list passed in, acknowledges each completed purchase not
     * yet acknowledged, and sets the local flag and field for each known SKU.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Purchase.PurchasesResult purchaseResults = billingClient.queryPurchases("inapp");

        // Check for errors, get list of purchases if successful.
        if (purchaseResults.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchaseResults.getPurchasesList() != null) {
            for (Purchase purchase : purchaseResults.getPurchasesList()) {
                // Pending and other non-completed purchases are skipped and are neither
                // acknowledged nor flagged.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Send acknowledgement to the Play Store
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                    params.setPurchaseToken(purchase.getPurchaseToken());
                    // The acknowledgement result is only logged; nothing here retries it.
                    billingClient.acknowledgePurchase(params.build(), result -> Log.d("_TAG_", "Billing " + result.getResponseCode() + "-" + result.getDebugMessage()));
                }
                if (purchase.getSku().equals("sku_remove_ads")) {
                    PurchaseStore.setFlag(getApplicationContext(), "sku_remove_ads", true);
                    hasRemoveAds = true;
                }
                if (purchase.getSku().equals("sku_stickers")) {
                    PurchaseStore.setFlag(getApplicationContext(), "sku_stickers", true);
                    hasStickers = true;
                }
            }
        }
    }

    /**
     * Callback for the single-SKU query in startStickerPurchase. On success it caches the list and
     * launches the flow only when the first entry is sku_stickers. An empty list shows an
     * unavailability notice, and an error response shows a notice that includes the response code.
     */
    private void onStickerSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                skuDetails.clear();
                skuDetails.addAll(skuDetailsList);
                if (skuDetailsList.get(0).getSku().equals("sku_stickers")) {
                    launchBillingFlow(skuDetailsList.get(0));
                }
            } else {
                Snackbar.make(rootLayout, "Item unavailable for purchase. If issue repeating please contact developer at developer@mail.example.", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(rootLayout, "Unable to connect InApp purchase error code (" + billingResult.getResponseCode() + "), please check your internet connection and try again. If issue repeating please contact developer at developer@mail.example.", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Records stickers as owned and hides the pro button; onPurchased posts this to the UI thread.
     */
    private void markStickersPurchased() {
        hasStickers = true;
        proButton.setVisibility(View.GONE);
        proButton.setText("PURCHASED");
    }

    /**
     * Builds flow params from the given details and opens the purchase UI. An ITEM_ALREADY_OWNED
     * response is handled as a purchase, with the success snackbar. The progress bar is hidden
     * after every launch attempt, whatever the response.
     */
    private void launchBillingFlow(SkuDetails skuDetails) {
        // Use {@link BillingClient#launchBillingFlow(Activity, BillingFlowParams)} to show a
        // purchase flow in the Google Play App.
        BillingFlowParams.Builder billingParams = BillingFlowParams.newBuilder();
        billingParams.setSkuDetails(skuDetails);
        BillingFlowParams responseCode = billingParams.build();
        if (billingClient.launchBillingFlow(PurchaseActivity.this, responseCode).getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            onPurchased(skuDetails.getSku(), true);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs only when the client exists and is connected, and reads the purchases the client
     * already holds. Each purchase in state 1 is marked restored through onPurchased without the
     * success snackbar and is acknowledged if needed. A purchase in state 2 shows a pending
     * notice. An empty list or a non-OK response brings the pro button back with a not-found
     * message.
     */
    private void restorePurchases() {
        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
            if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchaseResult.getPurchasesList() != null && purchaseResult.getPurchasesList().size() > 0) {
                    for (Purchase purchase : purchaseResult.getPurchasesList()) {
                        String message = null;
                        if (purchase.getPurchaseState() == 1) {
                            message = "Purchase restored.";
                            onPurchased(purchase.getSku(), false);
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                                params.setPurchaseToken(purchase.getPurchaseToken());
                                billingClient.acknowledgePurchase(params.build(), result -> Log.d("_TAG_", "Billing " + result.getResponseCode() + "-" + result.getDebugMessage()));
                            } else {
                                Log.d("_TAG_", "Acknowledgement already sent.");
                            }
                        } else if (purchase.getPurchaseState() == 2) {
                            message = "Purchase Pro is pending, please complete purchase to use ads free app.";
                        }
                        if (message != null) {
                            Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    proButton.setVisibility(View.VISIBLE);
                    Snackbar.make(rootLayout, "Purchase not found. If any issue please contact developer at developer@mail.example.", Snackbar.LENGTH_SHORT).show();
                }

                // Hides the progress bar once every purchase in the list has been processed.
                progressBar.setVisibility(View.GONE);
            } else {
                proButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Snackbar.make(rootLayout, "Purchase not found. Please check that Email address that you added to play store and email address that used to purchase are same. If any issue please contact developer at developer@mail.example.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses cached sticker details when present to skip a network query; otherwise it queries
     * only sku_stickers and continues in onStickerSkuDetailsResult.
     */
    private void startStickerPurchase() {

        // Check if skuDetails are available
        SkuDetails currentDetails = null;
        boolean hasDetails = false;
        if (skuDetails != null && skuDetails.size() > 0) {
            for (SkuDetails details : skuDetails) {
                if (details.getSku().equals("sku_stickers")) {
                    hasDetails = true;
                    currentDetails = details;
                    break;
                }
            }
        }

        if (!hasDetails) {
            List<String> skuList = new ArrayList<>();
            skuList.add("sku_stickers");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType("inapp");
            SkuDetailsParams request = params.build();
            billingClient.querySkuDetailsAsync(request, this::onStickerSkuDetailsResult);
        } else {
            launchBillingFlow(currentDetails);
        }
    }

    /**
     * Only sku_stickers changes state here: its flag is stored, and the view change runs on the UI
     * thread whatever thread calls this. When reload is true, a success snackbar is shown as well.
     */
    private void onPurchased(String purchase, boolean reload) {

        if ("sku_stickers".equals(purchase)) {
            PurchaseStore.setFlag(getApplicationContext(), "sku_stickers", true);
            runOnUiThread(this::markStickersPurchased);
        }

        if (reload) {
            Snackbar.make(rootLayout, "purchased successfully.", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The connection is ended only if it is ready; a client that never connected is left as it is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
