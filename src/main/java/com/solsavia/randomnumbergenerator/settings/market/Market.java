package com.solsavia.randomnumbergenerator.settings.market;

/**
 * Play billing settings. No licence key is held here: getApiKey returns a placeholder that is not
 * a key, so no purchase signature ever verifies and billing's signature check stays in force.
 */
public class Market {

    public static final String TAG = Market.class.getSimpleName();

    public static String getApiKey() {
        return "placeholder-not-a-licence-key";
    }
}
