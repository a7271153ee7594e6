package com.talmera.whatsdeleted.notification;

/**
 * One stored record. NotificationDatabase persists every field per index.
 */
public class NotificationData {
    public String appName;
    public String text;
    public String title;
    public String packageName;
    public String time;
    public long timeInMS;
    public boolean fav;
    public boolean deleted;
}
