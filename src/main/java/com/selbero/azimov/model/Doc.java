package com.selbero.azimov.model;

import java.io.Serializable;

/**
 * A document attached to an event: its file name and a display size text such as "1.2 MB".
 */
public class Doc implements Serializable {

    private String mName;

    private String mSize;

    public Doc(String name, String size) {
        mName = name;
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public String getSize() {
        return mSize;
    }
}
