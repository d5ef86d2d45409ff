/*
 * Formatting flags attached to line items and queried through PrintLine's has* checks.
 */
package com.telnevex.printer.format;

public enum PrintAction {
    NORMAL,WIDTH,HEIGHT,BOLD,CENTER,LEFT,RIGHT
}
