package com.norvolin.delivery.models;

public class MobileUser extends AbstractDeliveryModel {
    public static final String MOBILE_USER_KEY = "TransportationMobileUser.KEY";

    private String name;
    private int pin;

    @Override
    public Integer getKey() {return this.getPin();}

    public String getName() {
        return name;
    }

    public int getPin() {
        return pin;
    }
}
