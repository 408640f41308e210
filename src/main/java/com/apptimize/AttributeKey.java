package com.apptimize;

import java.util.Arrays;
import java.util.List;

/**
 * Names the attribute groups whose attributes are read together.
 */
public final class AttributeKey {
    final List<AttributeGroup> groups;

    public AttributeKey(AttributeGroup... groups) {
        this.groups = Arrays.asList(groups);
    }
}
