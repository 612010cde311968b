/*
 * Holds one alarm slot and is immutable apart from the weekday fields. day and daysOfWeek describe
 * the same mask, but only setDaysOfWeek keeps both in step: setDay leaves daysOfWeek as it was.
 */
package model;

/**
 * One of the bell's alarm slots. Gson writes it to get_schedule under the field names, the same keys
 * set_schedule reads back.
 */
public class AlarmSchedule {

    private final int alarmIndex;
    private final int audioIndex;
    private final String name;
    private final int repeat;
    private final int hour;
    private final int minute;
    private final int date;
    private final int month;
    private final int year1;
    private final int year0;
    /** The weekday mask: bit i set means weekday i. */
    private int day;
    /** The mask's bits, element i being bit i. */
    private int[] daysOfWeek;

    public AlarmSchedule(int alarmIndex, int audioIndex, String name, int repeat, int hour, int minute,
                         int date, int month, int year1, int year0) {
        this.alarmIndex = alarmIndex;
        this.audioIndex = audioIndex;
        this.name = name;
        this.repeat = repeat;
        this.hour = hour;
        this.minute = minute;
        this.date = date;
        this.month = month;
        this.year1 = year1;
        this.year0 = year0;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /** Also sets day to the mask that the bits make. */
    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
        // Cleared first so that bits of an earlier mask don't survive.
        day = 0;
        for (int i = 0; i < daysOfWeek.length; i++) {
            // Only each element's lowest bit counts: {1,1,1,1,1,0,0} gives 0b0011111 = 31. A null
            // array throws NullPointerException.
            day |= (daysOfWeek[i] & 1) << i;
        }
    }

    public int getAlarmIndex() {
        return alarmIndex;
    }

    public int getAudioIndex() {
        return audioIndex;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getDate() {
        return date;
    }

    public int getMonth() {
        return month;
    }

    public int getYear1() {
        return year1;
    }

    public int getYear0() {
        return year0;
    }

    public int getDay() {
        return day;
    }
}
