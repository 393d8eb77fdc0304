/*
 * Gives the app's label resource id, and turns a title id into text, using the package manager's
 * application label when the id is 0.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Context;

/**
 * The app's title, for texts that name the app.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return titleId != 0 ? context.getString(titleId) : context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
