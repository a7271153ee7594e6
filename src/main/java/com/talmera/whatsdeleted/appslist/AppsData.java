/*
 * Plain holder for one listed app's label, package name and read flag.
 */
package com.talmera.whatsdeleted.appslist;

public class AppsData {
    public String appName;
    public String packageName;
    public boolean read;
}
