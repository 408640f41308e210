package com.apptimize;

import java.util.HashSet;

/**
 * Names of the view properties whose values are images.
 */
class KeySet extends HashSet<String> {
    KeySet() {
        add(ImageViewBindings.decodedStrings[8]);
        add(DrawableHooks.BACKGROUND);
        add(DrawableHooks.FOREGROUND);
    }
}
