package com.talmera.whatsdeleted.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.talmera.whatsdeleted.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Records live in SharedPreferences as flat keys suffixed by index (appName0, text0, ...).
 * num_items gives how many indices are valid.
 */
public class NotificationDatabase {
    /**
     * Static, so the context from the latest Initialize is shared by every instance.
     */
    private static Context mContext;
    private SharedPreferences mPrefs = null;
    List<NotificationData> mData = null;
    boolean mDummyCopy = false;
    int mNumItems = 0;
    long mLastNotificationRemovedTime = 0;
    boolean mIsAppShared = false;
    boolean mLimitedCopy = false;
    int mStartIndex = 0;

    public void Initialize(Context context, boolean dummyCopy, boolean limitedCopy) {
        this.mLimitedCopy = limitedCopy;
        this.mDummyCopy = dummyCopy;
        this.mContext = context;

        mData = new ArrayList<>();

        mPrefs = mContext.getSharedPreferences("notification_db.db", Context.MODE_PRIVATE);
        mIsAppShared = mPrefs.getBoolean("mIsAppShared", false);
        // Defaults to the current time when nothing was saved yet.
        mLastNotificationRemovedTime = mPrefs.getLong("mLastNotificationRemovedTime", System.currentTimeMillis());
        mNumItems = mPrefs.getInt("num_items", 0);

        // A dummy copy loads no records, so SaveSettings then writes only the two flags.
        if (!dummyCopy) {
            // Only the most recent 25 records are loaded
            int first = 0;
            // With 40 stored items, loading starts at index 15, giving the 25 newest records.
            if (limitedCopy && mNumItems > 25) {
                int i = mNumItems-25;
                if (i < 0)
                    i = 0;
                mStartIndex = i;
                first = i;
            }
            for(int i = first; i < mNumItems; i++) {
                NotificationData record = new NotificationData();
                record.appName = mPrefs.getString("appName" + i, null);
                record.text = mPrefs.getString("text" + i, null);
                record.title = mPrefs.getString("title" + i, null);
                record.packageName = mPrefs.getString("packageName" + i, null);
                record.time = mPrefs.getString("time" + i, null);
                record.timeInMS = mPrefs.getLong("timeInMS" + i, 0);
                record.fav = mPrefs.getBoolean("fav" + i, false);
                record.deleted = mPrefs.getBoolean("deleted" + i, false);
                if (limitedCopy)
                    mData.add(record);
                else
                    mData.add(record);
            }
        }
    }

    public void SaveSettings() {
        mPrefs = mContext.getSharedPreferences("notification_db.db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        if (!mDummyCopy) {
            // Shrink the data storage if it gets very big
            if (mData.size() > Constants.MAX_RECORDS)
                ShrinkRecords(500); // keep only the newest 500 records
            // List position j is written back to key j + mStartIndex. A limited copy of 25
            // starting at 15 rewrites keys 15..39 and leaves 0..14 as they were.
            for(int i = mLimitedCopy ? mStartIndex : 0; i < mData.size() + mStartIndex; i++) {
                editor.putString("appName" + i, mData.get(i - mStartIndex).appName);
                editor.putString("text" + i, mData.get(i - mStartIndex).text);
                editor.putString("title" + i, mData.get(i - mStartIndex).title);
                editor.putString("packageName" + i, mData.get(i - mStartIndex).packageName);
                editor.putString("time" + i, mData.get(i - mStartIndex).time);
                editor.putLong("timeInMS" + i, mData.get(i - mStartIndex).timeInMS);
                editor.putBoolean("fav" + i, mData.get(i - mStartIndex).fav);
                editor.putBoolean("deleted" + i, mData.get(i - mStartIndex).deleted);
            }
            // Keys past the new count stay in the file but are never read again.
            editor.putInt("num_items", mData.size() + mStartIndex);
        }
        editor.putLong("mLastNotificationRemovedTime", mLastNotificationRemovedTime);
        editor.putBoolean("mIsAppShared", mIsAppShared);
        editor.apply();
    }

    /**
     * Keeps the last desiredSize entries: 1200 items with 500 desired drops the first 700. Expects
     * the size to be at least desiredSize.
     */
    private void ShrinkRecords(int desiredSize) {
        int numItemsToRemove = mData.size() - desiredSize;
        int numLeft = mData.size();
        mData = mData.subList(numItemsToRemove, numLeft);
    }

    public void deleteUser(String title, String appName) {
        if (title != null && appName != null) {
            // Null arguments remove nothing. Decrementing i rechecks the entry that shifted into
            // the removed slot.
            for(int i=0; i<mData.size(); i++) {
                NotificationData record = mData.get(i);
                if (title.equals(record.title) && appName.equals(record.appName)) {
                    mData.remove(i);
                    i--;
                }
            }
        }
    }

    public List<NotificationData> getAllData() {
        return mData;
    }

    /**
     * This is the count read at Initialize. Adds and deletes do not change it.
     */
    public int getSize() { return mNumItems; }

    public void addData(NotificationData data) {
        mData.add(data);
    }

    public void delete(int index) {
        mData.remove(index);
    }

    /**
     * Only num_items is zeroed. The old keys remain, but loading stops at num_items.
     */
    public void reset() {
        mData.clear();

        // Ensure if we close without saving, then the data is reset
        mPrefs = mContext.getSharedPreferences("notification_db.db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("num_items", 0);
        editor.apply();
    }

    public long lastNotificationRemovedTime() {
        return mLastNotificationRemovedTime;
    }

    public void setLastNotificationRemovedTime(long time) {
        mLastNotificationRemovedTime = time;
    }

    public void setIsAppShared(boolean isShared) { mIsAppShared = isShared;}

    public boolean getIsAppShared() { return mIsAppShared; }
}
