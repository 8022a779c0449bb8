/*
 * Base for models with a nullable Integer id; getKey returns that same id unless a subclass
 * overrides it.
 */
package com.norvolin.android.core.models;

public abstract class BaseModel {
    Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getKey() {return id;}
}
