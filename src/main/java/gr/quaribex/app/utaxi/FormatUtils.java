package gr.quaribex.app.utaxi;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Every formatter switches on the response's language field. Only the exact string de-DE selects
 * German conventions, so values such as de-AT or de fall to the other branch.
 */
public class FormatUtils {

    public static String formatDate(Date date){
        try {
            String language = MyApplication.getStatsResponse().getString("language");
            // Only JSONException is caught, so a null stats response propagates. A JSON error
            // returns an empty string.
            if (language.matches("de-DE")) return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM,Locale.GERMAN).format(date);
            else return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM,Locale.JAPAN).format(date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return"";
    }

    public static final String dateTimeSecondsPattern() {
        try {
            String formatString = MyApplication.getStatsResponse().getString("language");
            // Any failure returns an empty pattern, which callers must be ready for.
            return formatString.matches("de-DE") ? "dd.MM.yyyy HH:mm:ss": "yyyy/MM/dd HH:mm:ss";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final String dateTimeMinutesPattern() {
        try {
            String formatString = MyApplication.getStatsResponse().getString("language");
            return formatString.matches("de-DE") ? "dd.MM.yyyy HH:mm" : "yyyy/MM/dd HH:mm";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formatNumber(Double number) {
        try {
            String formatString = MyApplication.getStatsResponse().getString("language");
            if (formatString.matches("de-DE")) {
                // German groups with dots and uses a decimal comma: 1234.5 gives 1.234,5, while
                // English gives 1,234.5. Both show at most three fraction digits by default.
                return NumberFormat.getNumberInstance(Locale.GERMAN).format(number);
            }
            else {
                return NumberFormat.getNumberInstance(Locale.ENGLISH).format(number);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any failure, including a null number, so callers get an empty string rather
        // than an exception.
        return "";
    }


    public static final String datePattern() {
        try {
            String formatString = MyApplication.getStatsResponse().getString("language");
            return formatString.matches("de-DE") ? "dd.MM.yyyy" : "yyyy/MM/dd";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final String dateTimeMinutesFormat() {
        try {
            String formatString = MyApplication.getStatsResponse().getString("language");
            return formatString.matches("de-DE") ? "dd.MM.yyyy HH:mm" : "yyyy/MM/dd HH:mm";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Checks if two calendars fall on the same day (same era, year and day of year).
     *
     * @param cal1  the first calendar, not null
     * @param cal2  the second calendar, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Fields are read in each calendar's own time zone, so calendars set to the same instant
        // in different zones can compare as different days.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Checks if two dates are on the same day, ignoring the time.
     *
     * @param date1  the first date, not null
     * @param date2  the second date, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDayOfDates(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Both dates are read in the default time zone and locale.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }
}
