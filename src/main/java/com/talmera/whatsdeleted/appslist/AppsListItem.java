/*
 * Wraps one stored app entry for display and writes its read flag back through AppsDatabase.
 * getItems loads the saved list and copies each non-null entry into a fresh item. When nothing is
 * stored yet, it first builds and saves a list limited to WhatsApp. SetRead reloads the database
 * on each call rather than keeping a reference to it.
 */
package com.talmera.whatsdeleted.appslist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsListItem {
    private String mAppName = null;
    private String mAppPackageName = null;
    private boolean mRead = false;

    private void setAppData(String app_name, String pkg, boolean read) {
        mAppName = app_name;
        mAppPackageName = pkg;
        mRead = read;
    }

    public String GetAppName() {
        return mAppName;
    }

    public String GetAppPackageName() {
        return mAppPackageName;
    }

    public boolean getRead() {
        return mRead;
    }

    /**
     * Updates the first stored entry with the same package name and saves; if none matches, only
     * this item's flag changes.
     */
    public void SetRead(boolean read, Context context) {
        mRead = read;
        AppsDatabase db = new AppsDatabase();
        db.Initialize(context);
        List<AppsData> data = db.getAllData();
        for(int i = 0; i < data.size(); i++)
        {
            if(mAppPackageName.contentEquals(data.get(i).packageName))
            {
                data.get(i).read = read;
                db.SaveSettings();
                break;
            }
        }
    }

    /**
     * Clears and refills the given list, or a new one when null, and returns it.
     */
    static public ArrayList getItems(Context context, ArrayList<AppsListItem> item_list) {

        if(item_list == null) {
            item_list = new ArrayList();
        }

        item_list.clear();

        AppsDatabase db = new AppsDatabase();
        db.Initialize(context);
        List<AppsData> data = db.getAllData();
        int size = data.size();

        if(size == 0)
        {
            db.InitializeAppList(context, true); // check at least for WhatsApp
            db.SaveSettings(); // next time we don't need to check for WhatsApp too
            data = db.getAllData();
            size = data.size();
        }
        if(size != 0) {
            for (int i = 0; i < size; i++) {
                AppsData appData = data.get(i);
                // Null entries are skipped.
                if (appData != null) {
                    AppsListItem item = new AppsListItem();
                    item.setAppData(appData.appName, appData.packageName, appData.read);
                    item_list.add(item);
                }
            }
        }
        return item_list;
    }
}
