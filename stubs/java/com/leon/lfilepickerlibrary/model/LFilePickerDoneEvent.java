// Stand-in for the done event of LFilePicker (the app's customised fork of the file-picker library;
// no registry serves it): posted on EventBus when the picker closes through one of its buttons,
// with the request code given to LFilePicker and the result: extras "click_btn" ("add" or
// "cancel"), "paths" (the chosen files) and "dir" (the folder shown).
package com.leon.lfilepickerlibrary.model;

import android.content.Intent;

public class LFilePickerDoneEvent {
    private final int requestCode;
    private final Intent intent;

    public LFilePickerDoneEvent(int requestCode, Intent intent) {
        this.requestCode = requestCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getIntent() {
        return intent;
    }
}
