/*
 * Declares the Retrofit calls that fetch the user list and post the device info. The paths are
 * public constants, so other code can use them as endpoints.
 */
package com.norvolin.android.core.network.services;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.models.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Calls that every application of the company makes.
 */
public interface BaseService {
    String GET_USERS = "rest/v2/mobile/users";
    String POST_DEVICE = "rest/v2/mobile/devices";

    @GET(GET_USERS)
    Call<List<User>> getUsers();

    @POST(POST_DEVICE)
    Call<String> postDevice(@Body AndroidDevice androidDevice);
}
