/*
 * Keeps one CSRF session token for the main client. It logs in again when the token is blank, when
 * the last auth call did not return 2xx, or when a response was redirected to a login page.
 * intercept sends each request with the current token in X-CSRF-TOKEN, then passes the response to
 * the synchronized refresh step. Login takes two AuthenticationService calls: fetch a preliminary
 * CSRF token, then send the credentials with it and take the session token from the login
 * response's header. After a new token the request is sent once more. SessionKeeper holds the
 * token and the last auth status code.
 */
package com.norvolin.android.core.network.client;

import kotlin.text.StringsKt;

import timber.log.Timber;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;
import com.norvolin.android.core.network.services.AuthenticationService;

import java.io.IOException;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Response;

final class SessionStateInterceptor implements Interceptor {
    private static final String HEADER_X_CSRF_TOKEN = "X-CSRF-TOKEN";

    private final AuthenticationService authenticationService;
    private final NetworkSettingsHelper networkSettingsHelper;
    private final SessionKeeper sessionKeeper;

    public SessionStateInterceptor(AuthenticationService authenticationService, NetworkSettingsHelper networkSettingsHelper) {
        this.authenticationService = authenticationService;
        this.networkSettingsHelper = networkSettingsHelper;
        this.sessionKeeper = new SessionKeeper();
    }

    private final String getAuthenticationToken() throws IOException {
        String preliminaryToken = getPreliminaryToken();

        // A blank preliminary token skips the login call and yields "", which leaves the session
        // invalid.
        return (!StringsKt.isBlank(preliminaryToken)) ? getTokenByCredentials(preliminaryToken) : "";
    }

    private final String getPreliminaryToken() throws IOException {
        Response<ResponseBody> response = authenticationService.getCsrfToken().execute();
        // Each auth call records its status code, which isValidSession and getRebuiltResponse read
        // later.
        sessionKeeper.setResponseCode(response.code());

        return response.isSuccessful() ?  parseCsrfToken(response) : handleConnectionError();
    }

    private final Request getRequestWithHeaders(Chain chain) {
        // header() replaces any existing value, so a resent request carries one X-CSRF-TOKEN;
        // before the first login the value is "".
        return chain.request().newBuilder()
                .header(HEADER_X_CSRF_TOKEN, sessionKeeper.getSessionToken())
                .header("Connection", "keep-alive")
                .build();
    }

    private final String getTokenByCredentials(String csrfCookie) throws IOException, NullPointerException {
        Response<ResponseBody> response = authenticationService.doLogin(csrfCookie, networkSettingsHelper.getUsername(), networkSettingsHelper.getPassword())
                .execute();

        sessionKeeper.setResponseCode(response.code());

        return (response.isSuccessful()) ? parseCsrfToken(response) : handleLoginFailure();
    }

    private final String handleConnectionError() {
        Timber.d("Failed to establish connection to server");
        return "";
    }

    private final String handleLoginFailure() {
        Timber.d("Failed to log in");
        return "";
    }

    private final boolean isRedirectingToLogin(Request request, okhttp3.Response response) {
        // response.request() is the final request after redirects. A URL with a "login" path
        // segment that differs from the one sent means the server redirected the request to log
        // in.
        return response.request().url().pathSegments().contains("login") && (!request.url().equals(response.request().url()));
    }

    private final String parseCsrfToken(Response<ResponseBody> response) {
        String token = response.headers().get(HEADER_X_CSRF_TOKEN);

        if (token == null || StringsKt.isBlank(token)) {
            token = "";
            Timber.w("Could not parse CSRF token");
        }

        return token;
    }

    /**
     * Example: a request sent with token "A" while the keeper still holds "A" means no thread has
     * refreshed yet, so this one logs in. If the keeper now holds "B", another thread already did,
     * so the request is only resent.
     */
    private final boolean sessionNotAcquiredByOtherThread(String currentToken) {
        return this.sessionKeeper.noSession() || this.sessionKeeper.isExpired(currentToken);
    }

    /**
     * The request goes again only after the first response is closed, which frees its connection.
     */
    private okhttp3.Response proceedAgain(Chain chain, okhttp3.Response originalResponse) throws IOException {
        originalResponse.close();
        // OkHttp lets application interceptors, added with addInterceptor, call proceed more than
        // once, which this resend relies on.
        return chain.proceed(getRequestWithHeaders(chain));
    }

    /**
     * Synchronized so only one thread logs in at a time. If login fails, the original response is
     * returned with the failing auth call's status code. The token compared is the one the request
     * was sent with, so a thread that waited while another logged in reuses the new session.
     */
    private final synchronized okhttp3.Response threadSafeRefreshSession(Chain chain, Request authenticatedRequest, okhttp3.Response originalResponse) throws IOException, NullPointerException {
        String currentToken = authenticatedRequest.header(HEADER_X_CSRF_TOKEN);

        // On first use the token is "", so this branch logs in.
        if (!sessionKeeper.isValidSession() || isRedirectingToLogin(authenticatedRequest, originalResponse)) {
            okhttp3.Response proceed;

            if (sessionNotAcquiredByOtherThread(currentToken)) {
                sessionKeeper.setSessionToken(getAuthenticationToken());
                proceed = this.sessionKeeper.isValidSession() ?    proceedAgain(chain, originalResponse) : this.sessionKeeper.getRebuiltResponse(originalResponse);
            } else {
                proceed = proceedAgain(chain, originalResponse);
            }

            return proceed;
        }

        return originalResponse;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        // The token is read here without the lock; SessionKeeper's volatile fields make a token
        // set by another thread visible.
        Request authenticatedRequest = getRequestWithHeaders(chain);
        okhttp3.Response originalResponse;
        try {
            originalResponse = chain.proceed(authenticatedRequest);
        } catch (IOException e) {
            // forget the session so the next call logs in again
            sessionKeeper.setSessionToken("");
            throw e;
        }

        return threadSafeRefreshSession(chain, authenticatedRequest, originalResponse);
    }

    private static final class SessionKeeper {
        /**
         * Starts at 200, so before any auth call lastAuthCallSucceeded is true and a rebuilt
         * response would carry 403.
         */
        private volatile int responseCode = 200;
        private volatile String sessionToken = "";

        public final String getSessionToken() {
            return sessionToken;
        }

        public final void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public final void setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
        }

        public final boolean isExpired(String oldSessionToken) {
            // Only a non-blank token that still equals the one the request used counts as expired.
            return !StringsKt.isBlank(oldSessionToken) && Objects.equals(oldSessionToken, sessionToken);
        }

        public final boolean isValidSession() {
            return !StringsKt.isBlank(sessionToken) && lastAuthCallSucceeded();
        }

        private boolean lastAuthCallSucceeded() {
            int responseCode = this.responseCode;
            // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so only 2xx codes count as success.
            return HttpsURLConnection.HTTP_OK <= responseCode && HttpsURLConnection.HTTP_MULT_CHOICE > responseCode;
        }

        public final boolean noSession() {
            return StringsKt.isBlank(sessionToken);
        }

        /**
         * Keeps the headers and body of originalResponse and only replaces the status with the
         * last auth code, or with 403 when that call succeeded but gave no token.
         */
        public final okhttp3.Response getRebuiltResponse(okhttp3.Response originalResponse) {
            return originalResponse.newBuilder()
                    .code(lastAuthCallSucceeded() ? HttpsURLConnection.HTTP_FORBIDDEN : responseCode)
                    .build();
        }
    }
}
