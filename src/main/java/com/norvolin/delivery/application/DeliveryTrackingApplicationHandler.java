/*
 * Holds the app's shared delivery state in one lazily created instance: the route, destination and
 * default comment lists, the selected event routes, and the current user, route, destination and
 * delivery. Other classes fill it through setters, as UpdateManager does with cached lists, and
 * read it back through lookups that scan the lists in order and return the first match.
 * setSelectedRoutes also moves currentRoute to the first selected route. The handler also formats
 * UTC timestamps and reports at most once per run whether to show a hardware button notice.
 */
package com.norvolin.delivery.application;

import android.os.Build;
import android.util.SparseArray;

import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.models.MobileUser;
import com.norvolin.delivery.models.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeliveryTrackingApplicationHandler {

    /**
     * The instance is built the first time the holder class is touched, which happens here.
     */
    public static DeliveryTrackingApplicationHandler getInstance() {
        return TransportationApplicationHandlerHelper.INSTANCE;
    }

    /**
     * destinations and defaultComments stay null until their setters run, so the lookups and
     * getDefaultCommentTexts must come after those calls.
     */
    private List<Destination>       destinations;
    private List<DefaultComment>    defaultComments;
    private List<Route>             routes;
    private MobileUser              currentUser;
    private EventRoute              currentRoute;
    /**
     * Keys are list positions from setSelectedRoutes, not route ids; getEventRouteById searches
     * values by id instead.
     */
    private SparseArray<EventRoute> selectedRoutes;
    private Destination             currentDestination;
    private DeliveryData            currentDelivery;
    private SimpleDateFormat        simpleDateFormat;
    private boolean                 emdkHardwareButtonNotificationShown;

    /**
     * An empty selection counts as finished and returns true; otherwise it returns false at the
     * first route whose delivered flag is false.
     */
    public boolean allRoutesFinished() {
        for (int i = 0; i < selectedRoutes.size(); i++) {
            if (selectedRoutes.valueAt(i).notDelivered()) {
                return false;
            }
        }
        return true;
    }

    public DeliveryData getCurrentDelivery() {
        return currentDelivery;
    }

    public Destination getCurrentDestination() {
        return currentDestination;
    }

    public EventRoute getCurrentRoute() {
        return currentRoute;
    }

    public MobileUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Texts keep the list order, not ordinalNumber order; an empty list gives an empty array.
     */
    public String[] getDefaultCommentTexts() {
        String[] texts = new String[defaultComments.size()];

        for (int i = 0; i < defaultComments.size(); i++) {
            texts[i] = defaultComments.get(i).getText();
        }

        return texts;
    }

    public List<DefaultComment> getDefaultComments() {
        return defaultComments;
    }

    /**
     * Gets a delivery destination by destinations code or address
     * @param codeOrIdentifier address or code of wanted destination
     * @return Instance of Destination class
     */
    public Destination getDestinationByCodeOrAddress(final String codeOrIdentifier) {
        // Matching ignores case, and a null argument matches nothing because
        // equalsIgnoreCase(null) is false, so the method returns null.
        for (Destination destination : destinations) {
            // A destination without an address can still be found by its code, and the other way
            // round.
            if ((destination.getAddress() != null && destination.getAddress().equalsIgnoreCase(codeOrIdentifier))
                    || (destination.getCode() != null && destination.getCode().equalsIgnoreCase(codeOrIdentifier))) {
                return destination;
            }

        }

        return null;
    }

    public Destination getDestinationById(int id) {
        for (Destination destination : destinations) {
            // The int is boxed and compared with equals, so ids match by value.
            if (destination.getId().equals(id)) {
                return destination;
            }
        }

        return null;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public EventRoute getEventRouteById(int id) {
        // Matches on each route's own id, which setSelectedRoutes does not use as the key.
        for (int i = 0; i < selectedRoutes.size(); i++) {
            if (selectedRoutes.valueAt(i).getId().equals(id)) {
                return selectedRoutes.valueAt(i);
            }
        }

        return null;
    }

    /**
     * Every name, the last included, is followed by a newline; no selection gives an empty string.
     */
    public String getRouteNamesString() {
        StringBuilder sb = new StringBuilder();
        for (EventRoute eventRoute : getSelectedRoutesAsList()) {
            sb.append(eventRoute.getName());
            sb.append("\n");
        }

        return sb.toString();
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public SparseArray<EventRoute> getSelectedRoutes() {
        return selectedRoutes;
    }

    public List<EventRoute> getSelectedRoutesAsList() {
        List<EventRoute> list = new ArrayList<>();

        for (int i = 0; i < selectedRoutes.size(); i++) {
            list.add(selectedRoutes.valueAt(i));
        }

        return list;
    }

    /**
     * Uses the shared UTC formatter from the constructor, so the text ends in a literal Z.
     */
    public String getTimeStamp() {
        return simpleDateFormat.format(new Date());
    }

    public boolean hasSelectedRoutes() {
        return selectedRoutes != null && selectedRoutes.size() > 0;
    }

    public boolean moreThanOneRouteSelected() {
        return selectedRoutes.size() > 1;
    }

    public void setCurrentDelivery(DeliveryData currentDelivery) {
        this.currentDelivery = currentDelivery;
    }

    public void setCurrentDestination(Destination currentDestination) {
        this.currentDestination = currentDestination;
    }

    public void setCurrentRoute(EventRoute currentRoute) {
        this.currentRoute = currentRoute;
    }

    /**
     * index is a SparseArray key, which after setSelectedRoutes equals the route's position in the
     * given list; an absent key sets currentRoute to null.
     */
    public void setCurrentRoute(int index) {
        this.currentRoute = selectedRoutes.get(index);
    }

    public void setCurrentUser(MobileUser currentUser) {
        this.currentUser = currentUser;
    }

    public void setDefaultComments(List<DefaultComment> defaultComments) {
        this.defaultComments = defaultComments;
    }

    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * Replaces the selection: each route is stored under its list position (0, 1, 2 …), and none
     * from an earlier selection stays. The current route then becomes the entry with the smallest
     * key.
     */
    public void setSelectedRoutes(List<EventRoute> selectedRoutes) {
        this.selectedRoutes.clear();
        for (int i = 0; i < selectedRoutes.size(); i++) {
            this.selectedRoutes.put(i, selectedRoutes.get(i));
        }

        this.currentRoute = this.selectedRoutes.valueAt(0);

    }

    /**
     * Gets a boolean notification if the EMDK hardware button is to be shown
     * Can only return true once per application run, on Zebra or Motorola devices
     * @return boolean value whether to show the EMDK hardware button notification
     */
    public boolean showEMDKHardwareButtonNotification() {
        // The flag is set before the manufacturer check, so a second call returns false on every
        // device, even where the first returned true.
        if (!emdkHardwareButtonNotificationShown) {
            emdkHardwareButtonNotificationShown = true;
            return Build.MANUFACTURER.contains("Zebra Technologies") ||
                    Build.MANUFACTURER.contains("Motorola Solutions");
        }

        return false;
    }

    private DeliveryTrackingApplicationHandler() {
        // Pattern with a literal 'Z' plus a UTC time zone gives UTC times; Locale.US keeps digits
        // ASCII.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        emdkHardwareButtonNotificationShown = false;
        routes = new ArrayList<>();
        // routes and selectedRoutes start empty, so hasSelectedRoutes and allRoutesFinished work
        // before any setter.
        selectedRoutes = new SparseArray<>();
    }

    /**
     * The JVM initializes this holder once, on first access, so INSTANCE is created exactly once
     * without explicit locking.
     */
    private static class TransportationApplicationHandlerHelper {
        private static final DeliveryTrackingApplicationHandler INSTANCE = new DeliveryTrackingApplicationHandler();
    }
}
