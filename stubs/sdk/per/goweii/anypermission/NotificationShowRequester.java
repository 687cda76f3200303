// Stand-in for the AnyPermission library (per.goweii.anypermission): permission to show notifications.
// Enabled: onSuccess at once. Otherwise the onWithoutPermission interceptor decides; going on opens the
// system's notification settings for this app and the listener answers when an activity of the app
// resumes afterwards.
package per.goweii.anypermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationShowRequester {
    private final Context context;
    private RequestInterceptor<Void> withoutPermission;

    NotificationShowRequester(Context context) {
        this.context = context;
    }

    public NotificationShowRequester onWithoutPermission(RequestInterceptor<Void> interceptor) {
        withoutPermission = interceptor;
        return this;
    }

    public void request(RequestListener listener) {
        if (enabled()) {
            listener.onSuccess();
        } else if (withoutPermission == null) {
            openSettings(listener);
        } else {
            withoutPermission.intercept(null, new RequestInterceptor.Executor() {
                @Override
                public void execute() {
                    openSettings(listener);
                }

                @Override
                public void cancel() {
                    listener.onFailed();
                }
            });
        }
    }

    private boolean enabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void openSettings(RequestListener listener) {
        AnyPermission.onNextResume(context, null, () -> {
            if (enabled()) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        });
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
