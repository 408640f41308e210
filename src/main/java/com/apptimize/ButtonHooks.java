/*
 * Registers two boolean button properties with the pipeline, each read and written through a
 * getter and setter found by reflection and converted without change, then bound to its setter
 * name with a boolean parameter.
 */
package com.apptimize;

import android.widget.Button;
import android.widget.CompoundButton;

/**
 * The properties of buttons: enabled, and checked for compound buttons.
 */
final class ButtonHooks {
    static final String ENABLED = "enabled";
    static final String CHECKED = "checked";

    private ButtonHooks() {
    }

    static void register(Pipeline pipeline) {
        // Enabled is bound on every Button, while checked below is limited to CompoundButton, the
        // class that declares isChecked and setChecked.
        pipeline.attach(ViewBinding.of(ENABLED, Boolean.class, IdentityConverter.of(Boolean.class),
                ReflectiveAccessor.create(Button.class, boolean.class, ENABLED, "isEnabled", "setEnabled")))
                .bind(pipeline, "setEnabled", boolean.class);
        pipeline.attach(ViewBinding.of(CHECKED, Boolean.class, IdentityConverter.of(Boolean.class),
                ReflectiveAccessor.create(CompoundButton.class, boolean.class, CHECKED, "isChecked", "setChecked")))
                .bind(pipeline, "setChecked", boolean.class);
    }
}
