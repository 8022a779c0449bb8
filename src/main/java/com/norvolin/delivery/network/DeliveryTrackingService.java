/*
 * Declares the delivery REST endpoints as Retrofit methods, each returning a Call that Retrofit
 * builds from the annotations. Every path is BASE_URL plus a suffix; placeholders in braces are
 * filled from the matching @Path arguments, and @Body arguments are serialized as the request
 * body. The path strings are compile-time constants, so other code can also use them as switch
 * labels to tell queued requests apart.
 */
package com.norvolin.delivery.network;

import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventComment;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.models.Route;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

@SuppressWarnings({"unused", "SameParameterValue"})
public interface DeliveryTrackingService {
    String BASE_URL = "rest/v1/mobile/delivery";

    String GET_DEFAULT_COMMENTS = BASE_URL + "/default-comments";
    // Placeholders stay literal in these constants; for userId 12, GET_DESTINATION resolves at
    // request time to rest/v1/mobile/delivery/users/12/destinations.
    String GET_DESTINATION = BASE_URL + "/users/{userId}/destinations";
    String GET_ROUTES = BASE_URL + "/users/{userId}/routes";

    String POST_DELIVERIES = BASE_URL + "/destinations/add";
    String POST_EVENT_COMMENT = BASE_URL + "/events/{eventId}/comment/add";
    String POST_EVENT_FINISHED = BASE_URL + "/events/{eventId}/finish";
    String POST_ROUTES = BASE_URL + "/users/{userId}/routes/add";
    String POST_ROUTE_FINISHED = BASE_URL + "/routes/{eventRouteId}/finish";
    String UPDATE_DELIVERIES = BASE_URL + "/destinations/update";

    @GET(GET_DEFAULT_COMMENTS)
    Call<List<DefaultComment>> getDefaultComments();

    @GET(GET_DESTINATION)
    Call<List<Destination>> getDestinations(@Path("userId") int userId);

    @GET(GET_ROUTES)
    Call<List<Route>> getRoutes(@Path("userId") int userId);

    // The two delivery posts answer with a map that the push service reads as record guid to
    // backend id.
    @POST(POST_DELIVERIES)
    Call<Map<String, Integer>> postDeliveries(@Body List<DeliveryData> eventData);

    @POST(POST_EVENT_COMMENT)
    Call<ResponseBody> postEventComment(@Path("eventId") int eventId, @Body EventComment eventComment);

    @POST(POST_EVENT_FINISHED)
    Call<ResponseBody> postEventFinished(@Path("eventId") int eventId, @Body String timestamp);

    // The @Path value, not the Java parameter name, must match the {eventRouteId} placeholder.
    @POST(POST_ROUTE_FINISHED)
    Call<ResponseBody> postRouteFinished(@Path("eventRouteId") int eventId, @Body String timestamp);

    @POST(POST_ROUTES)
    Call<List<EventRoute>> postRoutes(@Path("userId") int userId, @Body List<Route> selectedRoutes);

    @POST(UPDATE_DELIVERIES)
    Call<Map<String, Integer>> updateDeliveries(@Body List<DeliveryData> deliveryData);
}
