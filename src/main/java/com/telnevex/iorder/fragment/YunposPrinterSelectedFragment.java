/*
 * Empty subclass that adds no members or behaviour to ExFragment.
 */
package com.telnevex.iorder.fragment;

import com.telnevex.core.app.ExFragment;

public class YunposPrinterSelectedFragment extends ExFragment {
}
