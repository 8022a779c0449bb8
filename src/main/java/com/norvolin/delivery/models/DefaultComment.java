/*
 * Model of a preset comment text with an ordinal number; the handler lists their texts in list
 * order, not by ordinalNumber.
 */
package com.norvolin.delivery.models;

import com.norvolin.android.core.models.BaseModel;

public class DefaultComment extends BaseModel {

    private int    ordinalNumber;
    private String text;

    public int getOrdinalNumber() {
        return ordinalNumber;
    }

    public String getText() {
        return text;
    }

    public void setOrdinalNumber(int ordinalNumber) {
        this.ordinalNumber = ordinalNumber;
    }

    public void setText(String text) {
        this.text = text;
    }
}
