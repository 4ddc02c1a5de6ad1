/*
 * Enumerates the four possible sources of an incoming Intent, including NONE.
 */
package com.velberia.lighting.zxing;

/**
 * 从那个途径获得的Intent
 */
enum IntentSource {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
