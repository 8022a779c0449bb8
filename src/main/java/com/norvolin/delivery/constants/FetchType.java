/*
 * String keys for each kind of data to fetch; UpdateManager sends them as boolean intent extras
 * and also uses them as keys for reading cached lists.
 */
package com.norvolin.delivery.constants;

public final class FetchType {

    public static final String DEFAULT_COMMENTS = "DeliveryTrackingFetchService.fetch.defaultComments";
    public static final String DESTINATIONS     = "DeliveryTrackingFetchService.fetch.destinations";
    public static final String EVENT_ROUTES     = "DeliveryTrackingFetchService.fetch.eventRoutes";
    public static final String MOBILE_USERS     = "DeliveryTrackingFetchService.fetch.mobileUsers";
    public static final String ROUTES           = "DeliveryTrackingFetchService.fetch.routes";
}
