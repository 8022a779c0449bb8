package com.norvolin.android.core.network.services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Session calls. Both answers carry the session's CSRF token in the X-CSRF-TOKEN header.
 */
public interface AuthenticationService {
    @GET("rest/csrf")
    Call<ResponseBody> getCsrfToken();

    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> doLogin(@Header("X-CSRF-TOKEN") String csrfToken,
                               @Field("username") String username,
                               @Field("password") String password);
}
