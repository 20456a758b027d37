/*
 * Process-wide cache of asset typefaces, keyed by asset path. The first call for a path creates
 * the Typeface and later calls return that same object. Synchronization keeps two threads from
 * both creating and storing one for the same path.
 */
package com.ixmevel.khmersongsmusic.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once and hands out the same Typeface afterwards.
 */
public class FontUtils {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
