/*
 * Holds a key code constant for a device action key.
 */
package com.norvolin.delivery.constants;

public class CustomKeyCodes {
    public static final int XCOVER3_ACTION_KEY = 1015;


}
