/*
 * Navigation and service-control calls that the view interfaces here extend: opening other
 * screens, opening the camera scanner, and starting or stopping the push service.
 */
package com.norvolin.delivery.ui.views;

import com.norvolin.delivery.models.DeliveryItem;

public interface AbstractView {

    void startCommentActivity(int pos);


    void startCameraScanner();

    void startPushService(boolean executeImmediately);

    void stopPushService();

    void startRouteListActivity();

    void startMainActivity();

    void startEditDeliveryActivity(DeliveryItem data);

    void startDeliveredListActivity();
}
