// Stand-in for the AnyPermission library (per.goweii.anypermission): runtime permissions. All granted:
// onSuccess at once. Otherwise the onBeforeRequest interceptor sees each missing permission in turn,
// then the activity asks the system (its onRequestPermissionsResult gets the usual answer) and the
// listener answers on the activity's next resume. A non-activity context cannot ask: onFailed.
package per.goweii.anypermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RuntimeRequester {
    private final Context context;
    private final int requestCode;
    private String[] permissions = new String[0];
    private RequestInterceptor<String> beforeRequest;

    RuntimeRequester(Context context, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
    }

    public RuntimeRequester permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public RuntimeRequester onBeforeRequest(RequestInterceptor<String> interceptor) {
        beforeRequest = interceptor;
        return this;
    }

    public void request(RequestListener listener) {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            listener.onSuccess();
        } else {
            next(missing, 0, listener);
        }
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private void next(List<String> missing, int index, RequestListener listener) {
        if (index == missing.size()) {
            ask(missing, listener);
        } else if (beforeRequest == null) {
            next(missing, index + 1, listener);
        } else {
            beforeRequest.intercept(missing.get(index), new RequestInterceptor.Executor() {
                @Override
                public void execute() {
                    next(missing, index + 1, listener);
                }

                @Override
                public void cancel() {
                    listener.onFailed();
                }
            });
        }
    }

    private void ask(List<String> missing, RequestListener listener) {
        if (!(context instanceof Activity)) {
            listener.onFailed();
            return;
        }
        Activity activity = (Activity) context;
        AnyPermission.onNextResume(activity, activity, () -> {
            if (missing().isEmpty()) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        });
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }
}
