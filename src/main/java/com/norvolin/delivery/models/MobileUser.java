/*
 * User model whose key is its pin instead of its id; name and pin have getters only.
 */
package com.norvolin.delivery.models;

import com.norvolin.android.core.models.BaseModel;

public class MobileUser extends BaseModel {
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
