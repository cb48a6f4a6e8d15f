// Stand-in for the HR base platform's HrApiResponse: an answer code, a message and the data.
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;
    private final Object data;

    private HrApiResponse(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static HrApiResponse success(Object data) {
        return new HrApiResponse(EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    public static HrApiResponse fail(String message) {
        return new HrApiResponse(EnumResponseCode.FAIL.getCode(), message, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
