/*
 * Turns stored notification records into rows for a history list and supplies the filter choices
 * for that list. getAppsArray and getDatesArray read every record from NotificationDatabase,
 * walking the list from its end to its start, and fill the static mAppsArray and mDatesArray.
 * getItems then uses the selected indices into those same arrays to filter records, and it inserts
 * a heading row each time the day changes. getAppsArray must therefore run before getItems or
 * getDatesArray receives a nonzero app index. The instance methods find their stored record again
 * by timestamp plus text or title, and the static helpers format times and dates, with Today and
 * Yesterday substitution.
 */
package com.talmera.whatsdeleted;

import android.content.Context;

import com.talmera.whatsdeleted.notification.NotificationData;
import com.talmera.whatsdeleted.notification.NotificationDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A single row of the history list, either a message or a day heading; heading rows carry only
 * mTime, mIsHeading and mTimeInMS.
 */
public class HistoryItem {
	
	/**
	 * Index 0 of both the apps array and the dates array means no filter, because those arrays put
	 * their "all" label first.
	 */
	public static final int ALL_MESSAGES        = 0;
	
		
	/**
	 * Display string: the short time for a message row, or the short date label for a heading row.
	 */
	private String mTime               = null;
	/**
	 * Receives the record's own time field, as passed by getItems.
	 */
	private String mTimeInSettings     = null;
	private boolean mIsHeading         = false;
	private Date mDateIfHeading        = null;	
	private String mName               = null;
	private String mAppName            = null;
	private String mAppPackageName     = null;
	private String mText               = null;
	/**
	 * Record timestamp; together with text or title it identifies the stored record in
	 * ToggleFavorite and DeleteItemFromSettings.
	 */
	private long mTimeInMS             = 0;
	private boolean mIsFav             = false;
	private boolean mIsDeleted         = false;
	
	/**
	 * Filled by getAppsArray with the same entries it returns, so a selected spinner index maps
	 * straight to an app name or the favourites label.
	 */
	private static String[] mAppsArray;
	/**
	 * Number of entries getAppsArray placed in mAppsArray, including the leading labels.
	 */
	private static int mAppsArraySize;
	
	/**
	 * Filled by getDatesArray; index 0 stays null, so indices line up with the returned array
	 * whose slot 0 holds the all-dates label.
	 */
	private static String[] mDatesArray;
	
	
	/**
	 * Positional setter used only by getItems; the argument order must match, because several
	 * String parameters sit side by side.
	 */
	private void SetItemData(String timeInSettings, String time, boolean isHeading, Date dateIfHeader, String appName, String appPackageName, String name, String text, boolean isDeleted, long timeInMS, boolean isFav)
	{
		mTimeInSettings 	= timeInSettings;
		mTime               = time;
		mIsHeading          = isHeading;
		mDateIfHeading      = dateIfHeader;
		mName               = name;
		mAppName            = appName;
		mAppPackageName     = appPackageName;
		mText               = text;
		mTimeInMS           = timeInMS;
		mIsFav              = isFav;
		mIsDeleted			= isDeleted;
	}

	public HistoryItem()
	{
	}
		
	public String GetName()
	{
		return(mName);
	}
	
	public String GetAppName()
	{
	    return(mAppName);
	}
	
	public String GetAppPackageName()
	{
		return(mAppPackageName);
	}
	
	public String GetTime()
	{
		return(mTime);
	}
	
	public long GetTimeInMS()
	{
	    return(mTimeInMS);
	}
	
	public String GetStdTime()
    {
        return(mTime);
    }
	
	public boolean IsHeading()
	{
		return(mIsHeading);
	}
	
	public Date GetDate()
	{
		return(mDateIfHeading);
	}
	
	public String GetText()
	{
		return(mText);
	}
	
	public boolean GetFav()
	{
		return(mIsFav);
	}
	
	public boolean isDeleted()
	{
	    return(mIsDeleted);
	}		
	
	/**
	 * Reloads the database and flips the favourite flag of the first record with the same
	 * timestamp whose text or title equals this item's. It saves the change and copies the new
	 * value into mIsFav. Heading rows have null text and name, so they match nothing, and when
	 * nothing matches the state is left unchanged.
	 */
	public void ToggleFavorite(Context context)
	{
		NotificationDatabase db = new NotificationDatabase();
		db.Initialize(context, false, false);
	    List<NotificationData> allNotificationsData = db.getAllData();		
		for(int i=0; i<allNotificationsData.size(); i++)
		{
			if(allNotificationsData.get(i).timeInMS == mTimeInMS)
			{
				if((mText != null && mText.contentEquals(allNotificationsData.get(i).text)) || (mName != null && mName.contentEquals(allNotificationsData.get(i).title)))
				{
					allNotificationsData.get(i).fav = !allNotificationsData.get(i).fav;
					db.SaveSettings();
					mIsFav = allNotificationsData.get(i).fav;
					break;
				}
			}
		}									
	}	
	
		
	/**
	 * Uses the same timestamp plus text-or-title match as ToggleFavorite. The loop breaks right
	 * after delete(i), so the shift in indices caused by removal is never used.
	 */
	public void DeleteItemFromSettings(Context context)
	{
		NotificationDatabase db = new NotificationDatabase();
        db.Initialize(context, false, false);
        List<NotificationData> allNotificationsData = db.getAllData();
        for(int i=0; i<allNotificationsData.size(); i++)
        {
            if(allNotificationsData.get(i).timeInMS == mTimeInMS)
            {
                if((mText != null && mText.contentEquals(allNotificationsData.get(i).text)) || (mName != null && mName.contentEquals(allNotificationsData.get(i).title)))
                {
                	db.delete(i);
                    db.SaveSettings();
                    break;
                }
            }
        }		
	}	
	
	/**
	 * Fills baseList, or a new list when it is null, after clearing it, so callers can reuse one
	 * adapter list. Records are visited from the last to the first and pass in order through the
	 * appName, title, app-index and date-index filters. The result interleaves a heading row
	 * whenever the day differs from the previous kept record. Headings count toward
	 * MAX_RECORDS_SHOWN.
	 */
	public static ArrayList getItems(Context context,  final int selectedAppIndex, final int selectedDateIndex, ArrayList baseList, final String appName, final String name)
	{
	    ArrayList historyItemList = baseList;
	    if(baseList == null)
	    {
	        historyItemList = new ArrayList<HistoryItem>();		        	    
	    }
	    historyItemList.clear();	    
		
		NotificationDatabase db = new NotificationDatabase();
		db.Initialize(context, false, false);
	    List<NotificationData> allNotificationsData = db.getAllData();
	    long lastTime = 0;
	    int size = allNotificationsData.size();
	    if(size != 0)
	    {
	        --size;
        	for(int i = size; i>=0; --i)
        	{
        	    NotificationData record = allNotificationsData.get(i);
        	    if(record != null) 
                {
                    // A null appName or name disables that filter.
                    if(appName == null || (appName != null && appName.contentEquals(record.appName)))
                    {
                        if(name == null || (name != null && name.contentEquals(record.title)))
                        {
                            // A nonzero index picks from mAppsArray; when that entry is the
                            // favourites label, fav records pass, and otherwise records whose
                            // appName equals the entry pass.
                            if(selectedAppIndex == ALL_MESSAGES || (mAppsArray[selectedAppIndex].contentEquals(context.getResources().getString(R.string.fav_messages)) ? (record.fav == true) : (mAppsArray[selectedAppIndex].contentEquals(record.appName))))
                            {
                                // Because && binds tighter than ||, a record passes if the date
                                // index is 0, if mDatesArray is missing or too short, if its entry
                                // is null, if the record's short date is null, or if that short
                                // date equals the entry. Example: entry "Today" and a record from
                                // today gives "Today", which passes.
                                if(selectedDateIndex == ALL_MESSAGES || (mDatesArray == null || (mDatesArray != null && mDatesArray.length <= selectedDateIndex || (mDatesArray[selectedDateIndex] == null || (mDatesArray[selectedDateIndex] != null && ConvertToShortDate(context, record.timeInMS, true) == null || ConvertToShortDate(context, record.timeInMS, true).contentEquals(mDatesArray[selectedDateIndex]))))))
                                {
                                	HistoryItem hi = new HistoryItem();
                	                hi.SetItemData(record.time, ConvertToShortTime(context, record.timeInMS, true), false, null, record.appName, record.packageName, record.title, record.text, record.deleted, record.timeInMS, record.fav);                	                
                	                // When the record falls on a new day, a heading is added first
                	                // and the message row is rebuilt after it. For example,
                	                // records from today, today, then yesterday yield Today, msg,
                	                // msg, Yesterday, msg.
                	                if(lastTime == 0 || isDifferentDate(lastTime, record.timeInMS) == true)
                	                {
                	                    lastTime = record.timeInMS;

                	        	       	hi = new HistoryItem();
                	        	        // The heading stores the short date in mTime and keeps the
                	        	        // record timestamp.
                	        	        hi.SetItemData(null, ConvertToShortDate(context, record.timeInMS, true), true, null, null, null, null, null, false, record.timeInMS, false);
                	                    historyItemList.add(hi);
                	        	       	
                	                	hi = new HistoryItem();
                	                    hi.SetItemData(record.time, ConvertToShortTime(context, record.timeInMS, true), false, null, record.appName, record.packageName, record.title, record.text, record.deleted, record.timeInMS, record.fav);                	                	
                	                }   
                	                historyItemList.add(hi);	   
                                }             	
                            }                	            
                        }                    
                    }                    	                
                }        	        
        	    
        	    // Stops once the list, headings included, reaches MAX_RECORDS_SHOWN.
        	    if(historyItemList.size()>=Constants.MAX_RECORDS_SHOWN)
        	        break;
        	}	    	
	    }

		return(historyItemList);
	}

	/**
	 * Builds the date filter choices. Slot 0 holds the all-dates label, and a new short date is
	 * appended each time a kept record's day differs from the previous kept record's. Both the
	 * returned array and the static mDatesArray are filled, so a returned index can be passed
	 * straight to getItems. The result is trimmed to the number of filled slots.
	 */
	public static String[] getDatesArray(Context context, final int selectedAppIndex, final int selectedDateIndex, final String appName, final String name)
	{
	    String allDatesArray[] = new String[Constants.MAX_RECORDS_SHOWN];
	    mDatesArray = new String[Constants.MAX_RECORDS_SHOWN];
	    allDatesArray[0] = context.getResources().getString(R.string.all_dates);
        
	    NotificationDatabase db = new NotificationDatabase();
        db.Initialize(context, false, false);
        List<NotificationData> allNotificationsData = db.getAllData();
        long lastTime = 0;
        int size = allNotificationsData.size();
        int arrayIndex = 1;
        if(size != 0)
        {
            --size; 
        	for(int i = size; i>=0; --i)
        	{
        	    NotificationData record = allNotificationsData.get(i);
                if(record != null)
                {
                    if(appName == null || (appName != null && appName.contentEquals(record.appName)))
		            {  
					    if(name == null || (name != null && name.contentEquals(record.title)))
					    {
					        // A failing app filter lets the item through
					        try
					        {					            
    	                        // Skips records that fail the selected app or favourites filter,
    	                        // the same test getItems applies.
    	                        if(selectedAppIndex != ALL_MESSAGES && !(mAppsArray[selectedAppIndex].contentEquals(context.getResources().getString(R.string.fav_messages)) ? (record.fav == true) : (mAppsArray[selectedAppIndex].contentEquals(record.appName))))
    	                        {
    	                            continue;
    	                        }
    	                    }
    	                    catch(Exception ex)
    	                    {
    	                    }

                            if(lastTime == 0 || isDifferentDate(lastTime, record.timeInMS) == true)
                            {
                                mDatesArray[arrayIndex] = ConvertToShortDate(context, record.timeInMS, true);
                                allDatesArray[arrayIndex] = ConvertToShortDate(context, record.timeInMS, true);
                                ++arrayIndex;
                                lastTime = record.timeInMS;
                            }                                                                  
                                
    	                    // Stops before writing past the fixed array size.
    	                    if(arrayIndex>=Constants.MAX_RECORDS_SHOWN)
                            {					                			                		
                            	break;
                            }
					    }        	                													
		            }	              	            
                }        	            	        	        
        	}	    	
	    }
                
        if(arrayIndex == 0)
        {        	      	
        	return(null);
        }
		
        // Copies only the filled slots; for example, with all dates plus Today and 3 Mar,
        // arrayIndex is 3 and the result has length 3.
        String realAllDatesArray[] = new String[arrayIndex];
        for(int loop=0; loop<arrayIndex && loop<Constants.MAX_RECORDS_SHOWN; loop++)
        {
            realAllDatesArray[loop] = allDatesArray[loop];         	
        }
        return(realAllDatesArray);
	}
	
	/**
	 * Builds the app filter choices as the all-messages label, then the favourites label if any
	 * record is a favourite, then each distinct app name in order of first appearance from the end
	 * of the list. The same entries are written to mAppsArray at the same indices. Example: apps A
	 * and B with one favourite give {all, fav, A, B} and mAppsArraySize 4.
	 */
	public static String[] getAppsArray(Context context)
    {
	    String allAppsArray[] = new String[Constants.MAX_RECORDS_SHOWN];
	    mAppsArray = new String[Constants.MAX_RECORDS_SHOWN];

	    NotificationDatabase db = new NotificationDatabase();
	    db.Initialize(context, false, false);
	    List<NotificationData> allNotificationsData = db.getAllData();
	    int arrayIndex = 0;
	    boolean isFavPresent = false;
	    int size = allNotificationsData.size();
	    if(size != 0)
	    {
	    	--size;
	    	for(int i = size; i>=0; --i)
	    	{
	    	    NotificationData record = allNotificationsData.get(i);
	    	    if(record != null)
                {
	    	        if(isFavPresent == false && record.fav == true)
                    {
                    	isFavPresent = true;
                    }	    	        	        	    	        
                    // Distinct names are checked only among the first arrayIndex collected
                    // entries.
                    if(doesAlreadyExists(allAppsArray, record.appName, arrayIndex) == false)
                    {
                        allAppsArray[arrayIndex] = record.appName;
                        ++arrayIndex;
                    }

		            if(arrayIndex>=397)	            	        
		            {					                			                		
		            	break;
		            }			    	            
                }        	            	        	        	    
	    	}	    	
	    }

        // One extra slot for the all-messages label and another when favourites exist.
        String realAllAppsArray[] = new String[(isFavPresent == true ? arrayIndex + 1 : arrayIndex) + 1];		
        realAllAppsArray[0] = mAppsArray[0] = context.getResources().getString(R.string.all_messages);

        int loop1 = 0;        
        if(isFavPresent == true)
        {
        	realAllAppsArray[1] = mAppsArray[1] = context.getResources().getString(R.string.fav_messages);
        	loop1 = 2;
        }
        else
        {
        	loop1 = 1;
        }
        		
        for(int loop=0; loop < arrayIndex; loop++)
        {
            realAllAppsArray[loop1] = mAppsArray[loop1] = allAppsArray[loop];         	
            ++loop1;            
        }
        
        mAppsArraySize = loop1;
        return(realAllAppsArray);	         
    }	    	

	/**
	 * Linear scan of the first size entries using content comparison; with size 0 it returns
	 * false.
	 */
	private static boolean doesAlreadyExists(String[] list, final String name, final int size)
	{
		for(int loop=0; loop<size; loop++)
		{
			if(list[loop].contentEquals(name))
			{
				return(true);
			}
		}		
		return(false);
	}
	
	/**
	 * Two timestamps are on different days when their dd/MM/yyyy strings from utils.getDate
	 * differ, so the time of day is ignored.
	 */
	private static boolean isDifferentDate(final long lastTime, final long currentTime)
	{
	    if(utils.getDate(lastTime, "dd/MM/yyyy").contentEquals(utils.getDate(currentTime, "dd/MM/yyyy")) == false)
	    {
	    	return(true);
	    }
	    else
	    {
	    	return(false);
	    }
	}

	/**
	 * Returns "hh:mm aaa" and "d MMM" joined by a newline, and optionally swaps the date for the
	 * localized today or yesterday string.
	 */
	public static String ConvertToShortTime(Context context, final long timeInMS, final boolean getTodayOrYesterdayAlso)
	{
        String hourMinute            = utils.getDate(timeInMS, "hh:mm aaa");
        String dateMonth             = utils.getDate(timeInMS, "d MMM");
        String dateMonthYear         = utils.getDate(timeInMS, "d MMM yyyy");
        
        String shortTime = hourMinute + "\n" + dateMonth;
        
        if(getTodayOrYesterdayAlso == true)
        {
            // Today and yesterday are matched on day, month and year.
            if(utils.getDate(System.currentTimeMillis(), "d MMM yyyy").contentEquals(dateMonthYear))
            {
                shortTime = hourMinute + "\n" + context.getResources().getString(R.string.today);
            }        	

            else if(utils.getDate(System.currentTimeMillis() - (86400*1000), "d MMM yyyy").contentEquals(dateMonthYear))
            {
                shortTime = hourMinute + "\n" + context.getResources().getString(R.string.yesterday);	            
            } 
        }
        return(shortTime);
	}

	/**
	 * Same rules as ConvertToShortTime but yields only the date part, such as "3 Mar", or the
	 * localized today or yesterday string.
	 */
	public static String ConvertToShortDate(Context context, long timeInMS, final boolean getTodayOrYesterdayAlso)
	{
		String dateMonth             = utils.getDate(timeInMS, "d MMM");
		String dateMonthYear         = utils.getDate(timeInMS, "d MMM yyyy");
        String shortDate = dateMonth;
        
        if(getTodayOrYesterdayAlso == true)
        {
            if(utils.getDate(System.currentTimeMillis(), "d MMM yyyy").contentEquals(dateMonthYear))
            {
                shortDate = context.getResources().getString(R.string.today);
            }        	

            else if(utils.getDate(System.currentTimeMillis() - (86400*1000), "d MMM yyyy").contentEquals(dateMonthYear))
            {
                shortDate = context.getResources().getString(R.string.yesterday);	            
            } 
        }      
		
		return(shortDate);		
	}
	
    /**
     * Strips every U+200B character, then removes a "(... messages):" group together with the
     * whitespace around it, or trims trailing whitespace when no such group is present. It then
     * drops a trailing colon. Example: "Alice (2 messages): " becomes "Alice". Null input returns
     * null.
     */
    public static String RemoveWhatsAppNumMessages(String title)
    {
        if(title == null)
        {
            return(null);
        }

        String cleanedText = title.replaceAll("\u200B", "");
        if(cleanedText.contains(" messages)"))
        {
            cleanedText = cleanedText.replaceAll("\\s*\\([^()]* messages\\):\\s*", "");
        }
        else
        {
            cleanedText = cleanedText.replaceFirst("\\s*$", "");
        }
        cleanedText = cleanedText.replaceFirst("\\s*:$", "");
        return(cleanedText);

    }		
	
    /**
     * Builds an AM/PM time and "d-Mon" joined by a newline, for example d=5, m=3, h=14, mi=7 gives
     * "02:07 PM\n5-Mar". Month m is 1-based, and values outside 1 to 12 leave month null. Today
     * and Yesterday here are fixed English literals, not resources.
     */
    public static String ConvertToShortTime(int d, int m, int y, int h, int mi, boolean replaceTodayOrYesterday)
    {
        String month = null;
        String date = d + "-";                
        switch(m)
        {
        case 1:
            month = "Jan";
            break;

        case 2:
            month = "Feb";
            break;
            
        case 3:
            month = "Mar";
            break;
            
        case 4:
            month = "Apr";
            break;
            
        case 5:
            month = "May";
            break;
            
        case 6:
            month = "Jun";
            break;
            
        case 7:
            month = "Jul";
            break;
            
        case 8:
            month = "Aug";
            break;
            
        case 9:
            month = "Sep";
            break;

        case 10:
            month = "Oct";
            break;
            
        case 11:
            month = "Nov";
            break;
            
        case 12:
            month = "Dec";
            break;
        }
        String amPmTime = ConvertToAMPMTime(h, mi);
        String timeFormat = ""+ amPmTime + "\n" + date + month;
        
        if(replaceTodayOrYesterday == true)
        {
            int todayOrYesterday = CheckTodayOrYesterday(d, m);                                
            if(todayOrYesterday == 1)
            {
                timeFormat = "" + amPmTime + "\n" + "Today";                                        	
            }                                                                         
            else if(todayOrYesterday == 2)
            {
                timeFormat = "" + amPmTime + "\n" + "Yesterday";      		
            }
        }        
        return(timeFormat);        
    }

    /**
     * Maps 24-hour h to 12-hour form: h=0 gives (0+11)%12+1 = 12 AM, h=12 gives 12 PM and h=13
     * gives 1 PM; both fields are zero-padded.
     */
    public static String ConvertToAMPMTime(int h, int mi)
	{
		boolean pm = (h>11);
		int hAMPM = (h+11)%12 + 1;
		if(pm == false)
		{
			return(String.format("%02d", hAMPM)+":"+String.format("%02d", mi) + " AM");
		}
		else
		{
			return(String.format("%02d", hAMPM) + ":" + String.format("%02d", mi) + " PM");
		}		
	}

	/**
	 * Compares only day and month against the current date and the previous day, so the year is
	 * not checked; month is 1-based.
	 */
	public static int CheckTodayOrYesterday(int day, int month)	
	{
		Calendar cal = Calendar.getInstance();
 		int currentDay = cal.get(Calendar.DATE);
		int currentMonth = cal.get(Calendar.MONTH) + 1;  // Months are 0-indexed, so add 1
		cal.add(Calendar.DATE, -1);  // Yesterday, also across a month's start

		if(day == currentDay && currentMonth == month)
		{
			return (1);  // Today 
		}
		else if (day == cal.get(Calendar.DATE) && cal.get(Calendar.MONTH) + 1 == month)
		{
		   return (2);  // Yesterday
		}
		else 
		{
		  return (0);  // Neither Today nor Yesterday
		}
  
	}
	
    /**
     * Returns "Today" or "Yesterday" per CheckTodayOrYesterday, and otherwise "d-Mon", such as
     * "9-Nov" for d=9, m=11.
     */
    public static String getHeadingDateString(int d, int m)
    {
        String heading = null;
        
        int todayOrYesterday = CheckTodayOrYesterday(d, m);
        if(todayOrYesterday == 1)
        {
        	heading = "Today";
        }
        else if(todayOrYesterday == 2)
        {
        	heading = "Yesterday";
        }
        else
        {
            String month = null;
            switch(m)
            {
            case 1:
                month = "Jan";
                break;

            case 2:
                month = "Feb";
                break;
                
            case 3:
                month = "Mar";
                break;
                
            case 4:
                month = "Apr";
                break;
                
            case 5:
                month = "May";
                break;
                
            case 6:
                month = "Jun";
                break;
                
            case 7:
                month = "Jul";
                break;
                
            case 8:
                month = "Aug";
                break;
                
            case 9:
                month = "Sep";
                break;

            case 10:
                month = "Oct";
                break;
                
            case 11:
                month = "Nov";
                break;
                
            case 12:
                month = "Dec";
                break;
            }

        	heading = d + "-" + month;
        }
        return(heading);
    }	
}
