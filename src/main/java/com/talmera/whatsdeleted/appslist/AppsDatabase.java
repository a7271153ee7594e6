/*
 * Keeps a list of apps, each with a read flag, and stores it as indexed entries in a private
 * SharedPreferences file. Initialize loads the saved entries into mData and must run before
 * SaveSettings, which writes mData back under the same keys. InitializeAppList rebuilds the list
 * from installed non-system apps, a fixed set of default packages and the enabled list held by
 * Settings. It then writes the resulting enabled packages back to Settings and sorts the list by
 * label. InitializeAppListIfNeeded runs that rebuild and a save on a background thread.
 */
package com.talmera.whatsdeleted.appslist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talmera.whatsdeleted.Settings;

import java.util.ArrayList;
import java.util.List;

public class AppsDatabase {
    /**
     * Parallel to defaultAppsName: index i of each array describes the same app, so both must keep
     * the same length and order.
     */
    private final static String[] defaultAppsPkg = {"com.whatsapp",
                                                    "com.google.android.talk",
                                                    "com.facebook.orca",
                                                    "com.chat.hikemessenger.hikewidget.hikemassanger",
                                                    "com.skype.raider",
                                                    "com.google.android.apps.messaging",
                                                    "jp.naver.line.android",
                                                    "com.imo.android.imoim",
                                                    "ru.mail",
                                                    "com.icq.mobile.client",
                                                    "com.facebook.mlite",
                                                    "com.promessage.message",
                                                    "com.banana.studio.sms",
                                                    "com.thinkyeah.message",
                                                    "org.thoughtcrime.securesms",
                                                    "org.telegram.messenger",
                                                    "com.viber.voip",
                                                    "com.discord"
    };
    /**
     * Label for the package at the same index in defaultAppsPkg; used only when that package was
     * not found among installed apps.
     */
    private static final String[] defaultAppsName = {"WhatsApp", "Hangouts", "Messenger", "Hike Messenger", "Skype", "Messages", "LINE", "imo", "video calls and chat", "ICQ Video Calls & Chat Rooms", "Messenger Lite", "ProMessages", "Messaging SMS", "Messaging Classic", "Signal Private Messenger", "Telegram", "Viber - Safe Chats And Calls", "Discord: Talk, Chat & Hang Out"};

    private SharedPreferences mPrefs = null;
    /**
     * Static, so it is shared by every instance; SaveSettings uses whichever context the most
     * recent Initialize call on any instance stored.
     */
    private static Context mContext;
    /**
     * Item count read from num_items, or the list size after InitializeAppList; getSize returns
     * this, not mData.size().
     */
    int mNumItems = 0;
    List<AppsData> mData = null;

    public void Initialize(Context context)
    {
        mContext = context;
        mData = new ArrayList<AppsData>();

        // SaveSettings reopens the same file name; the two must match for saved entries to be read
        // back.
        mPrefs = mContext.getSharedPreferences("app_db3.db", Context.MODE_PRIVATE);
        // Zero on first run, which leaves mData empty and makes getSize return 0.
        mNumItems = mPrefs.getInt("num_items", 0);

        // Only read saved apps
        for(int i = 0; i < mNumItems; i++)
        {
            AppsData item = new AppsData();
            // Entries are stored as flat keys with the index appended, so item 2 uses appName2,
            // packageName2 and read2; a missing read key defaults to true.
            item.appName = mPrefs.getString("appName" + String.valueOf(i), null);
            item.packageName = mPrefs.getString("packageName" + String.valueOf(i), null);
            item.read = mPrefs.getBoolean("read" + String.valueOf(i), true);
            mData.add(item);
        }
    }

    /**
     * Needs Initialize first, for mContext and mData. Overwrites keys 0 to size-1 and num_items in
     * one commit, so after a delete only the remaining items are counted on the next load.
     */
    public void SaveSettings() {
        mPrefs = mContext.getSharedPreferences("app_db3.db", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mPrefs.edit();
        for(int i = 0; i < mData.size(); i++)
        {
            editor.putString("appName" + String.valueOf(i), mData.get(i).appName);
            editor.putString("packageName" + String.valueOf(i), mData.get(i).packageName);
            editor.putBoolean("read" + String.valueOf(i), mData.get(i).read);
        }
        editor.putInt("num_items", mData.size());
        // commit writes synchronously; its success result is not checked.
        editor.commit();
    }

    public List<AppsData> getAllData()
    {
        return mData;
    }

    public int getSize()
    {
        return mNumItems;
    }


    public void delete(int position)
    {
        // Changes only the in-memory list; nothing is stored until SaveSettings.
        mData.remove(position);
    }

    public void reset()
    {
        mData.clear();
    }

    private void isReadEnabled()
    {
    }

    /**
     * An app counts as system if FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set, or if its package
     * name starts with com.android; for example com.android.example with no flags still returns
     * true.
     */
    public static boolean IsSystemApp(PackageManager pm, ApplicationInfo pkgInfo)
    {
        if((pkgInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0 )
            return true;

        if(pkgInfo.packageName.startsWith("com.android"))
            return true;

        return false;
    }

    /**
     * With only_WhatsApp true, only entries labelled exactly "WhatsApp" are forced to read and
     * added to the enabled list, while other apps keep the read flag Settings reports but stay out
     * of that list. With it false, every app Settings already lists stays enabled. Replaces mData
     * and mNumItems without saving them, so callers follow with SaveSettings.
     */
    public void InitializeAppList(Context context, boolean only_WhatsApp)
    {
        Settings settings = new Settings();
        settings.Initialize(context);
        List<AppsData> data = new ArrayList<AppsData>();
        List<String> enabled = new ArrayList<String>();

        try {
            PackageManager pm = context.getPackageManager();
            // Any exception in this scan is swallowed, leaving a list built only from the defaults
            // and the Settings enabled list.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo applicationInfo : packages) {
                // Skips system apps and this app's own package.
                if (!IsSystemApp(pm, applicationInfo) && !applicationInfo.packageName.equals("com.talmera.whatsdeleted")) {
                    AppsData app = new AppsData();
                    app.packageName = applicationInfo.packageName;
                    app.appName = pm.getApplicationLabel(applicationInfo).toString();
                    app.read = settings.isAppInList(app.packageName);
                    if(only_WhatsApp) {
                        if (app.appName.equals("WhatsApp")) {
                            app.read = true;
                            enabled.add(applicationInfo.packageName);
                        }
                    } else {
                        if(app.read)
                            enabled.add(applicationInfo.packageName);
                    }
                    data.add(app);
                }
            }
        } catch (Exception ex) {
        }

        // Defaults are added only when absent, so an installed default keeps its real label rather
        // than the built-in one.
        for (int i = 0; i < defaultAppsPkg.length; i++) {
            if (!isAlreadyInList(data, defaultAppsPkg[i])) {
                AppsData app = new AppsData();
                app.packageName = defaultAppsPkg[i];
                app.appName = defaultAppsName[i];
                app.read = settings.isAppInList(app.packageName);
                if (only_WhatsApp) {
                    if (app.appName.equals("WhatsApp")) {
                        app.read = true;
                        enabled.add(defaultAppsPkg[i]);
                    }
                } else {
                    if(app.read || settings.isAppInList(defaultAppsPkg[i]))
                        enabled.add(defaultAppsPkg[i]);
                }
                data.add(app);
            }
        }

        // now iterate enabled list from settings
        List<String> settings_enabled = settings.getEnabledAppsList();
        // Packages enabled in Settings always end up in data with read set: listed entries are
        // flagged, and unknown ones are added with the package name as their label.
        for(String new_item : settings_enabled)
        {
            if(isAlreadyInList(data, new_item))
            {
                // already listed: just set read to true
                for(AppsData d : data)
                {
                    // Marks each matching entry, not just the first.
                    if(d != null && d.packageName != null && d.packageName.isEmpty() == false && d.packageName.contentEquals(new_item)) {
                        d.read = true;
                    }
                }
            }
            else
            {
                AppsData app = new AppsData();
                app.packageName = new_item;
                app.appName = new_item;
                app.read = true;
                data.add(app);
            }

        }

        // Settings is initialized again before the enabled list built above replaces its current
        // one and is saved.
        settings.Initialize(context);
        settings.setEnabledAppsList(enabled);
        settings.SaveSettings();

        // sortList works in place, so data and mData refer to the same sorted list.
        data = sortList(data);
        mData = data;
        mNumItems = data.size();
    }

    /**
     * Null or empty names never match; otherwise each non-empty package name is compared exactly.
     */
    private boolean isAlreadyInList(List<AppsData> data, String pkgName)
    {
        if (pkgName == null || pkgName.isEmpty())
            return false;

        for (AppsData d : data)
        {
            if (d != null && d.packageName != null && d.packageName.isEmpty() == false && d.packageName.contentEquals(pkgName))
                return true;
        }
        return false;
    }

    // sorting list by app name with a simple exchange sort
    public static List<AppsData> sortList(List<AppsData> data) {

        // Each pass moves the smallest remaining label to position i, using O(n squared)
        // comparisons. compareTo is case-sensitive, so "Zeta" sorts before "alpha". Every appName
        // must be non-null.
        for (int i = 0; i < data.size(); i++) {
            for (int j = i + 1; j < data.size(); j++) {
                if (data.get(i).appName.compareTo(data.get(j).appName) > 0) {
                    AppsData tmp = data.get(i);
                    data.set(i, data.get(j));
                    data.set(j, tmp);
                }
            }
        }
        return data;
    }

    /**
     * Returns at once; the load, rebuild and save run on a new thread. A saved count of 0 is taken
     * as a first run.
     */
    public static void InitializeAppListIfNeeded(Context context) {
        new Thread(new Runnable() {
            public void run() {
                AppsDatabase db = new AppsDatabase();
                db.Initialize(context);

                if(db.getSize() == 0) {
                    // nothing saved yet: enable only WhatsApp
                    db.InitializeAppList(context, true);
                } else {
                    // run on all existing apps
                    db.InitializeAppList(context, false);
                }

                // Persists the rebuilt, sorted list so the next Initialize sees it.
                db.SaveSettings();
            }
        }).start();
    }
}
