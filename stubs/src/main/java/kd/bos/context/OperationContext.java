// Stand-in for the host platform's OperationContext: the app of the running operation, or none.
package kd.bos.context;

public class OperationContext {

    private static OperationContext current;

    private String appId;

    public static OperationContext get() {
        return current;
    }

    public static void set(OperationContext context) {
        current = context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "OperationContext[appId=" + appId + "]";
    }
}
