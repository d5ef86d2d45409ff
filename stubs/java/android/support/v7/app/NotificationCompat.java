// Stand-in for appcompat-v7's android.support.v7.app.NotificationCompat, which appcompat-v7
// 28.0.0 (the version on the class path) no longer has: its Builder is the support-compat v4
// Builder.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }
}
