package com.apptimize;

import java.util.List;

/**
 * A change on its way down the view tree: the selectors still to match (one per level) and the
 * property changes it makes on the view it reaches.
 */
class ConditionMatch {
    final List<PropertyMap> path;
    final List<UrlRequest> requests;

    ConditionMatch(List<PropertyMap> path, List<UrlRequest> requests) {
        this.path = path;
        this.requests = requests;
    }
}
