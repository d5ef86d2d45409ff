/*
 * Receives the phone number for each hang-up, off-hook or ringing event.
 */
package com.telnevex.iorder.call;

public interface CallListener {

    void onHungUp(String phoneNumber);

    void onOffHook(String phoneNumber);

    void onRinging(String phoneNumber);
}
