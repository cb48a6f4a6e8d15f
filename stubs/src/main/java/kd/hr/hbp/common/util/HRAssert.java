// Stand-in for the HR base platform's HRAssert: a failed assertion throws a KDException with the message.
package kd.hr.hbp.common.util;

import kd.bos.exception.KDException;

public final class HRAssert {

    private HRAssert() {
    }

    public static void isFalse(boolean expression, String message) {
        if (expression) {
            throw new KDException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        isFalse(!expression, message);
    }
}
