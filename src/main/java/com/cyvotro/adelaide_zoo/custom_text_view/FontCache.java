/*
 * Keeps a static map from asset path to Typeface, so each font asset is loaded once per process.
 */
package com.cyvotro.adelaide_zoo.custom_text_view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces made from assets, each made once and then shared.
 */
public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    public static Typeface getFont(Context context, String assetPath) {
        Typeface typeface = fontCache.get(assetPath);
        // On a miss the typeface is created from the given context's assets and stored; later
        // calls with any context get that same instance.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fontCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
