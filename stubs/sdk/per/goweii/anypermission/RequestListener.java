// Stand-in for the AnyPermission library (per.goweii.anypermission): the answer to a request.
package per.goweii.anypermission;

public interface RequestListener {
    void onSuccess();

    void onFailed();
}
