package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Full traversal of a tree: every node is handed to the listeners.
 */
class ObserverHub extends AbstractMatcher {
    final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    ObserverHub(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean visit(TreeNode node) {
        node.matches(new ChangeDispatcher(this));
        for (TreeNode child : node.getChildren()) {
            child.matches(this);
        }
        return true;
    }
}
