/*
 * Merges the shared base service endpoints and the delivery endpoints into one interface.
 */
package com.norvolin.delivery.network;

import com.norvolin.android.core.network.services.BaseService;

@SuppressWarnings("unused")
public interface DeliveryTrackingAPI extends BaseService, DeliveryTrackingService {
}
