/*
 * Marker type with no fields or methods, so an instance carries nothing but its type.
 */
package com.telnevex.iorder.event;

public class DishImageSyncDoneEvent {
}
