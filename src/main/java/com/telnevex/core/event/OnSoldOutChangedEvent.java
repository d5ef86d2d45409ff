/*
 * Empty event type with no fields; only its class carries meaning.
 */
package com.telnevex.core.event;

public class OnSoldOutChangedEvent {
}
