/*
 * A plain holder with getters and setters. The date and day lists never become null, because their
 * setters swap null for a new empty list.
 */
package app.core.model;

import java.util.ArrayList;

/**
 * The dates a delivery can be booked on: a date range ("yyyy/MM/dd") with enabled dates or
 * weekdays, the store's time zone and the slot interval.
 */
public class DeliveryCalendar {
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> days = new ArrayList<>();
    private String type = "";
    private String status = "";
    private String minDate = "";
    private String maxDate = "";
    private String timezone = "";
    /**
     * 0 until setInterval is called.
     */
    private int interval;

    public ArrayList<String> getDates() { return dates; }
    public void setDates(ArrayList<String> dates) { this.dates = dates == null ? new ArrayList<>() : dates; }
    public ArrayList<String> getDays() { return days; }
    public void setDays(ArrayList<String> days) { this.days = days == null ? new ArrayList<>() : days; }
    public String getType() { return type; }
    /**
     * Unlike the lists, the text fields take null as given, so readers of type, status, min and
     * max dates and timezone must allow for it.
     */
    public void setType(String type) { this.type = type; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMinDate() { return minDate; }
    public void setMinDate(String minDate) { this.minDate = minDate; }
    public String getMaxDate() { return maxDate; }
    public void setMaxDate(String maxDate) { this.maxDate = maxDate; }
    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
}
