/*
 * Shows the yearly subscription price and starts its purchase through the billing helper that
 * MainActivity holds statically. A click launches the purchase flow. The billing answer comes back
 * through onActivityResult, which hands it to the helper, and the helper then calls
 * mPurchaseFinishedListener. On success for the yearly SKU the listener sets MainActivity's static
 * subscription flag, refreshes the main screen and closes this screen.
 */
package com.telrator;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telrator.util.IabHelper;
import com.telrator.util.IabResult;
import com.telrator.util.Purchase;

/**
 * The subscription screen: the price of the yearly subscription and a button that buys it through
 * MainActivity.mHelper.
 */
public class Subscribe extends AppCompatActivity {

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure a dialog shows the result text and the screen stays open.
            if (result.isFailure()) {
                AlertDialog.Builder bld = new AlertDialog.Builder(Subscribe.this);
                bld.setMessage("Error: Error purchasing: " + result);
                bld.setNeutralButton("OK", null);
                bld.create().show();
                return;
            }
            // Only the yearly SKU counts; a successful purchase of any other SKU leaves both the
            // flag and the screen unchanged.
            if (purchase.getSku().equals(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION)) {
                MainActivity.UserSubscriptionIsActive = true;
                // The main screen is refreshed directly through MainActivity.mInstance, which must
                // be set at this point.
                MainActivity.mInstance.UpdateUIBySubscription();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        TextView price = findViewById(R.id.SubscriptionPriceTextView);
        // The price stays null until it is known, so a fallback text is shown instead.
        if (MainActivity.SubscriptionPrice != null)
            price.setText(getString(R.string.subscription_price, MainActivity.SubscriptionPrice));
        else
            price.setText(R.string.subscription_price_unknown);

        findViewById(R.id.ButtonBuySubscription).setOnClickListener(v -> {
            // Without a billing helper the click does nothing.
            if (MainActivity.mHelper == null) return;
            MainActivity.mHelper.launchSubscriptionPurchaseFlow(this, MainActivity.SKU_ONE_YEAR_SUBSCRIPTION,
                    MainActivity.RC_REQUEST, mPurchaseFinishedListener);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim go to the default handling, and so do all results when
        // there is no helper.
        if (MainActivity.mHelper == null || !MainActivity.mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
