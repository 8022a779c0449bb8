/*
 * Passes each request down the chain and returns its response unchanged. It calls logRequest
 * before sending and logResponse afterwards, with the start time. NorvolinRestClient adds it to
 * both of its OkHttp clients, after their other interceptor.
 */
package com.norvolin.android.core.network.client;

import okio.Buffer;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

class LoggingInterceptor implements Interceptor {

	private final String TAG = LoggingInterceptor.class.getSimpleName();

	@Override
	public okhttp3.Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		// nanoTime is monotonic, so t1 serves only to measure elapsed time against a later
		// nanoTime, not as a clock time.
		long t1 = System.nanoTime();

		logRequest(request);

		okhttp3.Response response = chain.proceed(request);

        logResponse(response, t1);

        return response;
	}

	@SuppressWarnings("unused")
    private String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() != null)
                copy.body().writeTo(buffer);
            else return "Could not parse body";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "Could not parse body";
        }
    }

	@SuppressWarnings("unused")
	private void logRequest(Request request) {
	}

	@SuppressWarnings({"unused", "UnusedAssignment"})
	private void logResponse(okhttp3.Response response, long t1) {
	}
}
