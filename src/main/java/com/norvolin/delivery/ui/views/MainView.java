/*
 * Main screen contract: a route spinner built from EventRoute entries and a start position, a
 * destination text field set up from a list of destination strings, comment, delivery, scanner and
 * logout dialogs, and hooks for switching the UI to finishing or for when all routes are finished.
 */
package com.norvolin.delivery.ui.views;

import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.models.EventRoute;

import java.util.List;

public interface MainView extends AbstractView {

    void initializeSpinner(List<EventRoute> routeList, int startPosition);

    void initializeEditText(List<String> destinations);

    void changeUiElementsForFinishing(String lastDestination);

    void showNoDestinationToast();

    void handleAllRoutesFinished();

    void refreshSpinner();

    void showDefaultCommentDialog(String[] strings);

    void showDeliveryButtonConfirmationDialog(boolean deliveryData);

    void showDeliveryDialog(String comment);

    void clearDestination();

    void openSpinner();

    void showEMDKScannerDialog();

    void setLatestDeliveryInfo(DeliveryItem latestDelivery);

    void showLogOutConfirmation();
}
