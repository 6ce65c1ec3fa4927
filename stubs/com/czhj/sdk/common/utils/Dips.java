// Stand-in for the maker's common library (com.czhj): dip to pixel conversion.
package com.czhj.sdk.common.utils;

import android.content.Context;

public class Dips {

    public static int dipsToIntPixels(float dips, Context c) {
        return (int) (dips * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int asIntPixels(float dips, Context c) {
        return dipsToIntPixels(dips, c);
    }
}
