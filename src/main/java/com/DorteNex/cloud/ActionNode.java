/*
 * Singly linked list node of terminal actions; the constructor links the new node ahead of
 * previousAction.
 */
package com.DorteNex.cloud;

class ActionNode{
    ActionNode next;
    ActionRouter.TerminalAction action;

    ActionNode(ActionNode previousAction, ActionRouter.TerminalAction action) {
        this.next = previousAction;
        this.action = action;
    }
}
