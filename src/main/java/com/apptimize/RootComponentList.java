package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<PropertyMap> {
    RootComponentList(ScreenTracker screenTracker,
                      PropertyMap rootComponent
    ) {
        super();
        this.screenTracker = screenTracker;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }

    final ScreenTracker screenTracker;
    final PropertyMap rootComponent;
}
