/*
 * Rewrites a response to 403, keeping its body and headers, when the request behind it went to a
 * URL containing "login?auth="; other responses pass unchanged.
 */
package com.norvolin.android.core.network.client;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Interceptor;

final class HttpStatusFixInterceptor implements Interceptor {
    private final boolean isUnauthorized(okhttp3.Response response) {
        // response.request() is the last request after any redirects OkHttp followed, so a
        // redirect to that login URL is caught even when the first URL differed.
        String uri = response.request().url().toString();
        return uri.contains("login?auth=");
    }

    @Override
    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        okhttp3.Response response = chain.proceed(chain.request());

        return isUnauthorized(response) ?
                response.newBuilder().code(HttpsURLConnection.HTTP_FORBIDDEN).build() : response;
    }
}
