/*
 * A HashMap that starts with one entry, the given name mapped to the value, and keeps the name,
 * value and ExperimentStore as final fields.
 */
package com.apptimize;

import java.util.HashMap;

class NamedValueMap extends HashMap<String,Object>{

    final String name;

    final Object value;

    final ExperimentStore experimentStore;

    NamedValueMap(ExperimentStore experimentStore,String name,Object value)
    {
        super();
        this.experimentStore=experimentStore;
        this.name=name;
        this.value=value;
        // The fields do not follow later changes to this entry.
        this.put(this.name,this.value);
    }
}
