/*
 * Starts the Spring support library once per process. In debug mode it first switches the
 * initializer to dev mode. It then sends the library's warnings to the app logger, ignores its
 * debug messages, logs the current process name, and initializes the library with the application
 * and a package prefix.
 */
package com.telnevex.core.app;

import com.qualenix.spring.SpringInitializer;
import com.qualenix.spring.utils.AndroidSpringLog;
import com.qualenix.spring.utils.AndroidSpringLogListener;

public class SpringSupportInit {

    private static volatile boolean init = false;

    public static void init(final ExApplication app){
        // Later calls return at once. The flag is set before any setup work, so it stays true even
        // if setup throws.
        if (init){
            return;
        }
        init = true;
        if (ExApplication.isDebugMode()){
            SpringInitializer.devMode();
            AndroidSpringLog.w("SpringSupportInit debug mode");
        }
        AndroidSpringLog.listen(new AndroidSpringLogListener() {
            @Override
            public boolean w(String msg, Object e) {
                com.qualenix.logger.Log.w("AndroidSpringLog", msg);
                return true;
            }

            // Debug messages are not forwarded to the app logger.
            @Override
            public boolean d(String msg, Object e) {
                return true;
            }
        });
        com.qualenix.logger.Log.d("SpringInitializer", app.getCurProcessName());
        SpringInitializer.init(app, "com.telnevex.iorder.");
    }

}
