/*
 * Stand-in for the Play store's in-app billing service (the store's side of
 * com.anjlab.android.iab.v3), which can't run here. It answers unpaid: billing is supported, the
 * user owns nothing, and no purchase can be made or consumed. Nothing in the app creates it: a
 * Robolectric host binds it, e.g. ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
 * with the intent BillingProcessor binds ("com.android.vending.billing.InAppBillingService.BIND",
 * package "com.android.vending"). Without it Robolectric connects every binding to a null binder,
 * on which the billing client throws.
 */
package com.android.vending.billing;

import android.os.Bundle;

import com.anjlab.android.iab.v3.Constants;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.RESPONSE_CODE, code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Nothing is owned: empty product, data and signature lists.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        Bundle bundle = response(Constants.BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(Constants.PRODUCTS_LIST, new ArrayList<String>());
        bundle.putStringArrayList(Constants.INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        bundle.putStringArrayList(Constants.INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                Bundle skusBundle) {
        return response(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    /**
     * No payment can be taken here, so every purchase is refused.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        return response(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                                            List<String> oldSkus, String newSku, String type,
                                            String developerPayload) {
        return response(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                                          String type, String developerPayload,
                                          Bundle extraParams) {
        return response(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }
}
