/*
 * Holds either a ViewBinder source or a fixed list of PropertyMaps. getComponents prefers the live
 * source whenever one is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ComponentHolder {

    private final ViewBinder source;
    private final List<PropertyMap> components;

    public ComponentHolder(ViewBinder source, List<PropertyMap> components) {
        this.source = source;
        // Copies the list so that later changes made by the caller do not show here; a null list
        // stays null.
        this.components = components == null ? null : new ArrayList<>(components);
    }

    public static ComponentHolder fromSource(ViewBinder source) {
        return new ComponentHolder(source, null);
    }

    public static ComponentHolder fromComponents(List<PropertyMap> components) {
        return new ComponentHolder(null, components);
    }

    public ViewBinder getSource() { return source; }

    public List<PropertyMap> getComponents() {
        // When a source is present the stored list is ignored, even if both were passed to the
        // constructor.
        return source != null ? source.getComponents() : components;
    }

}
