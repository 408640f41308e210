package com.apptimize;

import android.view.View;

/**
 * Re-applies a view's changes after the app wrote one of its changed properties.
 */
class UpdateBindingTask extends BaseTask {
    final ViewNode node;
    final ViewBinding<?, ?, ?> binding;
    final View view;

    UpdateBindingTask(ViewNode node, ViewBinding<?, ?, ?> binding, View view) {
        this.node = node;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        node.overrides.remove(binding);
        new ApplyViewBindingsTask(node, view).run();
    }
}
