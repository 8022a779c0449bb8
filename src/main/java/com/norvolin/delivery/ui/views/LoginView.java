/*
 * Contract the login presenter reads the PIN from and reports outcomes to.
 */
package com.norvolin.delivery.ui.views;

/**
 * PIN login screen.
 */
public interface LoginView extends AbstractView {
    String getPin();

    void showEmptyPinToast();

    void showUnknownPinToast();

    void loginFinished();
}
