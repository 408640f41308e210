package com.apptimize;

/**
 * Holds the experiment tree (the metadata in force with its header) that ExperimentProcessor saves and reads back.
 */
class TreeStorage {
    private ExperimentTree tree;

    synchronized ExperimentTree getTree() {
        return tree;
    }

    synchronized void saveTree(ExperimentTree tree) {
        this.tree = tree;
    }
}
