/*
 * Registers an "id" property for Views that converts between a view's integer id and its resource
 * name, using the app's Resources in both directions. Reads go through getId and writes through
 * setId.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import java.text.ParseException;

/**
 * The resource id of views, as its resource name ("package:id/name"), so that a change can select a view by its id.
 */
final class ResourceHooks {
    static final String ID = "id";

    private ResourceHooks() {
    }

    static void register(Pipeline pipeline, final Resources resources) {
        pipeline.add(ViewBinding.of(ID, String.class, new Converter<String, Integer>() {
            @Override
            public String serialize(Integer id) {
                try {
                    // NO_ID and null have no name, and an id missing from the resources reads as
                    // null instead of throwing.
                    return id == null || id == View.NO_ID ? null : resources.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    return null;
                }
            }

            @Override
            public Integer deserialize(String name) throws ParseException {
                // With null type and package, the name must be fully qualified, such as
                // "app:id/title". getIdentifier returns 0 when nothing matches, and that is turned
                // into a ParseException.
                int id = resources.getIdentifier(name, null, null);
                if (id == 0) {
                    throw new ParseException(name, 0);
                }
                return id;
            }

            @Override
            public Class<String> serializedClass() {
                return String.class;
            }

            @Override
            public Class<Integer> deserializedClass() {
                return Integer.class;
            }
        }, ReflectiveAccessor.create(View.class, int.class, ID, "getId", "setId")));
    }
}
