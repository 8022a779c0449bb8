package com.norvolin.android.core.models;

/**
 * A user as the server lists it. The delivery app reads the cached users back as MobileUsers, so
 * both carry the same fields.
 */
public class User extends BaseModel {
    private String name;
    private int pin;
}
