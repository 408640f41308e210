/*
 * Contract for nodes that serialize to JSON, expose their PropertyMaps and layout, and apply or
 * collect state through sets of nodes.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface ComponentNode {
    JSONObject toJson() throws JSONException;
    List<PropertyMap> getComponents();
    void applyState(boolean add, Set<ComponentNode> cache);

    BindingSet getLayout();
    void collect(Set<ComponentNode> components);
}
