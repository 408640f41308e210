/*
 * Sends each visited tree node to every listener registered on the owning hub, in the order the
 * hub's listener collection yields them.
 */
package com.apptimize;

class ChangeDispatcher extends AbstractVisitor {

    final ObserverHub owner;

    //--------------------------------------------------------------------------------

    ChangeDispatcher(ObserverHub owner) {
        super();

        this.owner = owner;
    }

    //--------------------------------------------------------------------------------

    @Override
    public void visit(TreeNode node) {
        for (ChangeListener listener : owner.listeners) {
            listener.onChanged(node);
        }
    }
}
