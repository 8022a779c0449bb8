/*
 * Builds the Retrofit setup for the API: a validated base URL from NetworkSettingsHelper, a main
 * OkHttp client for service calls and a second client used only for login calls. Both clients
 * share one NorvolinCookieJar, so cookies set while logging in are sent with later service calls.
 * The main client runs SessionStateInterceptor, which logs in through the second client's
 * AuthenticationService and retries. The second client lacks that interceptor, so login calls do
 * not re-enter it. Each construction replaces the static Retrofit that createService uses.
 */
package com.norvolin.android.core.network.client;

import timber.log.Timber;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;
import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelperFactory;
import com.norvolin.android.core.network.services.AuthenticationService;
import com.norvolin.android.core.network.services.BaseService;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NorvolinRestClient {
    /**
     * 60 * 1000 ms gives 60 seconds for each read and write.
     */
    private static final int HTTP_SESSION_READ_TIMEOUT = 60 * 1000;
    private static final int HTTP_SESSION_WRITE_TIMEOUT = 60 * 1000;
	/**
	 * Static and shared by all instances, so the most recently constructed client is the one
	 * createService uses.
	 */
	protected static Retrofit client;
    /**
     * Stays "" when the configured URL fails validation.
     */
    private String apiUrl = "";
    private NetworkSettingsHelper networkSettingsHelper = NetworkSettingsHelperFactory.getNetworkSettingsHelper();
    private BaseService baseService;

    public NorvolinRestClient() {
        // Must run first, because both the login Retrofit built in createSessionStateInterceptor
        // and the main Retrofit read apiUrl.
        changeApiUrl();

        NorvolinCookieJar norvolinCookieJar = new NorvolinCookieJar();
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        HttpStatusFixInterceptor httpStatusFixInterceptor = new HttpStatusFixInterceptor();

        Interceptor sessionStateInterceptor = createSessionStateInterceptor(norvolinCookieJar,
                loggingInterceptor, httpStatusFixInterceptor);

        // The session interceptor is added before logging, so the logging step sees each attempt
        // with its CSRF header, including the resend after a login.
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(norvolinCookieJar)
                .addInterceptor(sessionStateInterceptor)
                .addInterceptor(loggingInterceptor)
                .readTimeout(HTTP_SESSION_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_SESSION_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        NorvolinRestClient.client = new Retrofit.Builder()
				.baseUrl(apiUrl)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		// Runs after the static client is assigned just above, because createService reads it.
		baseService = createService(BaseService.class);
    }

    private void changeApiUrl() {
        String apiUrl = networkSettingsHelper.getBaseUrl();

        if (apiUrl.matches("\\b(https?|ftp|file|ldap)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]")) {
            if (apiUrl.endsWith("/")) {
                setApiUrl(apiUrl);
            } else {
                setApiUrl(apiUrl + "/");
            }
        } else {
            Timber.d("Invalid url: %s", apiUrl);
        }
    }

    private AuthenticationService createAuthenticationService(NorvolinCookieJar norvolinCookieJar,
                                                              Interceptor loggingInterceptor,
                                                              Interceptor httpStatusFixInterceptor) {
        // Only this client rewrites login-page responses to 403, so an auth call sent to the login
        // page records a failing code instead of a 2xx.
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(norvolinCookieJar)
                .addInterceptor(httpStatusFixInterceptor)
                .addInterceptor(loggingInterceptor)
                .readTimeout(HTTP_SESSION_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_SESSION_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(AuthenticationService.class);
    }

    /**
     * Uses the static client, so it works only after a NorvolinRestClient has been constructed;
     * before that it throws NullPointerException.
     */
    protected static <S> S createService(Class<S> serviceClass) {
        return client.create(serviceClass);
    }

    private Interceptor createSessionStateInterceptor(NorvolinCookieJar norvolinCookieJar,
                                                      Interceptor loggingInterceptor,
                                                      Interceptor httpStatusFixInterceptor) {
        AuthenticationService authenticationService = createAuthenticationService(norvolinCookieJar,
                loggingInterceptor, httpStatusFixInterceptor);

        return new SessionStateInterceptor(authenticationService, networkSettingsHelper);
    }

    private void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    protected BaseService getBaseService() {
        return baseService;
    }
}
