package com.telnevex.core.app;

import android.support.v4.app.Fragment;

import com.telnevex.core.activity.ExActivity;

/**
 * Base fragment of the app's screens, which are ExActivity instances.
 */
public class ExFragment extends Fragment {

    public ExActivity getExActivity() {
        return (ExActivity) getActivity();
    }
}
