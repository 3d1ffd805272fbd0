/*
 * Loads font resources as Typefaces through the application context and applies them to a view,
 * optionally walking its whole subtree. The int overloads resolve the resource first, and the
 * two-argument forms default to descending into children.
 */
package com.melvato.movecoachlib.util;

import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class FontManager {
    private static final String TAG = "FontManager";

    // Font types
    public static final int FONTAWESOME = R.font.fontawesome;
    /**
     * Font resource ids to pass to the int overloads of setTypeface or to getTypeface.
     */
    public static final int OPENSANS_REGULAR = R.font.regular;
    public static final int OPENSANS_ITALIC = R.font.italic;
    public static final int OPENSANS_SEMIBOLD = R.font.semibold;
    public static final int OPENSANS_BOLD = R.font.bold;
    public static final int OPENSANS_LIGHT = R.font.light;


    // Font cache
    private static final Hashtable<String, SoftReference<Typeface>> typefaceCache =
        new Hashtable<>();

    // load a font resource
   public static Typeface getTypeface(int fontname) {
        return ResourcesCompat.getFont(App.getContext(), fontname);

    }

    /**
     * Text views get the font directly. A ViewGroup is walked depth-first only when descending is
     * true, and each child recurses with descending true. Other views are left unchanged.
     */
    public static void setTypeface(View v, Typeface typeface, boolean descending) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        } else if (v instanceof Button) {
            ((Button) v).setTypeface(typeface);
        } else if (descending && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setTypeface(child, typeface, true);
            }
        }
    }

    public static void setTypeface(View v, Typeface typeface) {
        FontManager.setTypeface(v, typeface, true);
    }

    public static void setTypeface(View v, int fontname, boolean descending) {
        // The font is fetched again through getTypeface on every call.
        Typeface typeface = getTypeface(fontname);
        setTypeface(v, typeface, descending);
    }

    public static void setTypeface(View v, int fontname) {
        FontManager.setTypeface(v, fontname, true);
    }
}
