// Stand-in for the AnyPermission library (per.goweii.anypermission): entry of the fluent API. Checks
// answer at once; a request sent to the system answers when the activity comes back (next onResume).
package per.goweii.anypermission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AnyPermission {
    private final Context context;

    private AnyPermission(Context context) {
        this.context = context;
    }

    public static AnyPermission with(Context context) {
        return new AnyPermission(context);
    }

    public RuntimeRequester runtime(int requestCode) {
        return new RuntimeRequester(context, requestCode);
    }

    public NotificationShowRequester notificationShow() {
        return new NotificationShowRequester(context);
    }

    /** Runs action once on the next resume of activity (of any activity when null). */
    static void onNextResume(Context context, Activity activity, Runnable action) {
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (activity == null || a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    action.run();
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }
        });
    }
}
