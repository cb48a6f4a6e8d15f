package kd.hr.hrcs.mservice.enums;

/**
 * Event types of a notification from the shared-service task centre.
 */
public enum NotifyEventTypeEnum {

    MANUAL_DIS("MANUAL_DIS"),
    AUTO_DIS("AUTO_DIS"),
    RECYCLE("RECYCLE"),
    MANUAL_GET("MANUAL_GET");

    private final String value;

    NotifyEventTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** An unknown or null value gives null. */
    public static NotifyEventTypeEnum fromValue(String value) {
        for (NotifyEventTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
