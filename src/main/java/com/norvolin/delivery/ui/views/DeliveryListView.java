/*
 * List screen that adds only initialize and refresh to the shared view calls.
 */
package com.norvolin.delivery.ui.views;

public interface DeliveryListView extends AbstractView {
    void refresh();

    void initialize();
}
