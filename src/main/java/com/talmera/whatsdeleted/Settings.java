/*
 * Keeps the app's preferences in memory and mirrors them to one private SharedPreferences file.
 * Initialize loads every value and SaveSettings writes them all back, while the getters, setters
 * and list methods change only the in-memory fields. The enabled-apps list is stored flat, as one
 * string per index under "packageName"+i plus a count. Initialize must run first, because it sets
 * the context that SaveSettings uses.
 */
package com.talmera.whatsdeleted;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Settings
{
    private Context mContext;
    private SharedPreferences mPrefs = null;

    private boolean btermsaccepted = false;
    private boolean bapprated = false;
    private int iLastNotifiedDate = 0;
    private long iLastNotifiedMS = 0;
    private boolean bTextAdClicked;
    private String ssaveduri = "";
    /**
     * Package names of enabled apps. addEnabledApp keeps out null, empty and duplicate names, but
     * setEnabledAppsList installs whatever list the caller passes.
     */
    private List<String> mEnabledApps = new ArrayList<String>();
    /**
     * Tracks the list size through add and remove; SaveSettings stores mEnabledApps.size() rather
     * than this field.
     */
    private int mAppsCount = 0;

    public void Initialize(Context context)
    {
	mContext = context;

	// Restore preferences
	mPrefs = context.getSharedPreferences("whats_deleted_settings.db", Context.MODE_PRIVATE);
	btermsaccepted = mPrefs.getBoolean("btermsaccepted", false);
	bapprated = mPrefs.getBoolean("bapprated", false);
	iLastNotifiedDate = mPrefs.getInt("iLastNotifiedDate", 0);
	iLastNotifiedMS = mPrefs.getLong("iLastNotifiedMS", 0);
	bTextAdClicked = mPrefs.getBoolean("bTextAdClicked", false);
	ssaveduri = mPrefs.getString("ssaveduri", "");
	mAppsCount = mPrefs.getInt("mAppsCount", 0);
	// Reads keys packageName0 up to packageName(count-1); a count of 2 reads packageName0 and
	// packageName1. The names are appended after any entries the list already holds.
	for(int i = 0; i < mAppsCount; ++i) {
		String s = mPrefs.getString("packageName" + i, null);
		mEnabledApps.add(s);
	}
    }

    public void SaveSettings()
    {
	// Save Preferences here
	mPrefs = mContext.getSharedPreferences("whats_deleted_settings.db", Context.MODE_PRIVATE);

	SharedPreferences.Editor editor = mPrefs.edit();

	editor.putBoolean("btermsaccepted", btermsaccepted);
	editor.putBoolean("bapprated", bapprated);
	editor.putInt("iLastNotifiedDate", iLastNotifiedDate);
	editor.putLong("iLastNotifiedMS", iLastNotifiedMS);
	editor.putBoolean("bTextAdClicked", bTextAdClicked);
	editor.putString("ssaveduri", ssaveduri);

	// Shrinking from 3 apps to 2 leaves packageName2 in the file, but the stored count of 2 stops
	// Initialize from reading it back.
	for(int i = 0; i < mEnabledApps.size(); ++i) {
		editor.putString("packageName" + i, mEnabledApps.get(i));
	}
	editor.putInt("mAppsCount", mEnabledApps.size());

	// apply() commits to memory at once and writes to disk in the background.
	editor.apply();
    }

    /**
     * Clears only the terms and rating flags, and only in memory; the file keeps the old values
     * until SaveSettings runs.
     */
    public void ResetAll()
    {
	btermsaccepted = false;
	bapprated = false;
    }

    public void setAppRated(boolean bRated)
    {
	bapprated = bRated;
    }

    public boolean getAppRated()
    {
	return bapprated;
    }

    public int getLastNotifiedDate()
    {
	return iLastNotifiedDate;
    }

    public long getLastNotifiedMS()
    {
	return iLastNotifiedMS;
    }

    public boolean getTextAdClicked()
    {
	return bTextAdClicked;
    }

    public void setTextAdClicked(boolean bClicked)
    {
	bTextAdClicked = bClicked;
    }

    public void setLastNotifiedDate(int date, long ms)
    {
	iLastNotifiedDate = date;
	iLastNotifiedMS = ms;
    }

    public void setSavedUri(String uri)
    {
	ssaveduri = uri;
    }

    public String getSavedUri()
    {
	return ssaveduri;
    }

    public List<String> getEnabledAppsList()
    {
	return mEnabledApps;
    }

    public void setEnabledAppsList(List<String> apps)
    {
	// The caller's list object is kept as is, so later changes the caller makes to it show up
	// here.
	mEnabledApps = apps;
	mAppsCount = mEnabledApps.size();
    }

    public void addEnabledApp(String packagename)
    {
	if((packagename == null) || (packagename.length() <= 0) || isAppInList(packagename)) {
		return;
	}
	mEnabledApps.add(packagename);
	++mAppsCount;
    }

	public void removeEnabledApp(String packagename)
	{
		if((packagename == null) || (packagename.length() <= 0) || !isAppInList(packagename)) {
			return;
		}
		// With a String argument this is List.remove(Object), which drops the first equal entry.
		mEnabledApps.remove(packagename);
		--mAppsCount;
	}

	public boolean isAppInList(String packagename)
    {
	if((packagename == null) || (packagename.length() == 0)) {
		return false;
	}

	// A linear equals() scan; a null entry loaded from a missing key would throw here.
	for(int i = 0; i < mEnabledApps.size(); ++i) {
		if(mEnabledApps.get(i).equals(packagename))
			return true;
	}

	return false;
    }
}
