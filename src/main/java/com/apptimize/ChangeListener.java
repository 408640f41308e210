package com.apptimize;

/**
 * Hears of every node an ObserverHub passes.
 */
public abstract class ChangeListener {
    public static boolean breakEarly;

    public abstract void onChanged(TreeNode node);
}
