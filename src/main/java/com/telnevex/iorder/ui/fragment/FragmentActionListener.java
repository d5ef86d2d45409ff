/*
 * Generic callback through which a fragment reports an action with optional parameters.
 */
package com.telnevex.iorder.ui.fragment;

public interface FragmentActionListener<Action, Param> {
    void onAction(Action action, Param... params);
}
