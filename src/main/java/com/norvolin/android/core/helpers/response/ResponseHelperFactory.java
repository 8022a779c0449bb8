/*
 * Gives a new ResponseHelper on each call, built on the given context's application context.
 */
package com.norvolin.android.core.helpers.response;

import android.content.Context;

public final class ResponseHelperFactory {
    private ResponseHelperFactory() {
    }

    public static ResponseHelper getResponseHelper(Context context) {
        return new ResponseHelper(context.getApplicationContext());
    }
}
