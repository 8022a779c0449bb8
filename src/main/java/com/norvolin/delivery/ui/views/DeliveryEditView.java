/*
 * Delivery edit screen: receives an item, exposes the entered status and comment, and finishes by
 * handing back a DeliveryData.
 */
package com.norvolin.delivery.ui.views;

import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;

public interface DeliveryEditView extends AbstractView {

    String getCommentText();

    void finishWithData(DeliveryData deliveryData);

    void setItem(DeliveryItem deliveryItem);

    int getStatus();
}
