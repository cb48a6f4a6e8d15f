// Stand-in for the host platform's OperateInfo: one error of an operation, with the row's pk value, an error code and a message.
package kd.bos.entity.operate.result;

public class OperateInfo {

    private final Object pkValue;
    private final String errorCode;
    private final String message;

    public OperateInfo(Object pkValue, String errorCode, String message) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OperateInfo[" + pkValue + ", " + errorCode + ", " + message + "]";
    }
}
