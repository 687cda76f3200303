// Stand-in for the AnyPermission library (per.goweii.anypermission): a step before a request goes on;
// it calls executor.execute() to go on or executor.cancel() to fail the request.
package per.goweii.anypermission;

public interface RequestInterceptor<T> {
    void intercept(T data, Executor executor);

    interface Executor {
        void execute();

        void cancel();
    }
}
