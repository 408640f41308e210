package com.apptimize;

/**
 * A change of one view property: the property's name and its new value (JSON form).
 */
public class UrlRequest extends Request {
    private final String attribute;
    private final Object value;

    public UrlRequest(String attribute, Object value) {
        this.attribute = attribute;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public Object getValue() {
        return value;
    }
}
