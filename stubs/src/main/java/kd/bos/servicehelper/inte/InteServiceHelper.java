/*
 * Stand-in written from this project's callers: a user's formats, here one date pattern.
 */
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
    public static UserFormat getUserFormat(long userId) {
        return new UserFormat();
    }

    public static class UserFormat {
        public DateFormat getDateFormat() {
            return new DateFormat();
        }
    }

    public static class DateFormat {
        public String getDateFormat() {
            return "yyyy-MM-dd";
        }
    }
}
