// Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served in the form this app calls: checks permissions with the platform and reports them, without requesting any.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private Action granted;
        private Action denied;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder onGranted(Action granted) {
            this.granted = granted;
            return this;
        }

        public Builder onDenied(Action denied) {
            this.denied = denied;
            return this;
        }

        /**
         * Checks now and answers on the main thread (a page's bridge calls from its own thread):
         * onGranted with all the permissions, or onDenied with the missing ones.
         */
        public void start() {
            final List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (missing.isEmpty()) {
                        if (granted != null) {
                            granted.onAction(new ArrayList<>(Arrays.asList(permissions)));
                        }
                    } else if (denied != null) {
                        denied.onAction(missing);
                    }
                }
            });
        }
    }
}
