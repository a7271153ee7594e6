/*
 * Receives posted notifications from the system and stores chat messages from apps picked in
 * Settings into NotificationDatabase. onNotificationPosted filters by a user preference and the
 * app list, wraps the work in a background notification, and hands off to
 * processNotificationPosted. That method extracts title and text and drops empty, summary-like and
 * repeated notifications, using times kept in the settings.db preferences. When a com.whatsapp
 * deletion notice arrives, it marks the matching stored message as deleted and raises an alert,
 * then appends and saves the new record. MainActivity calls the static tryReconnectService to get
 * the listener bound again.
 */
package com.talmera.whatsdeleted;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.talmera.whatsdeleted.notification.NotificationData;
import com.talmera.whatsdeleted.notification.NotificationDatabase;
import com.talmera.whatsdeleted.util.BackgroundNotifications;

import java.util.List;

public class NotificationMonitor extends NotificationListenerService 
{ 
	public static final String ACTION_NLS_CONTROL = "com.talmera.whatsdeleted.NLSCONTROL";   
    /**
     * Application context captured in onCreate. The background notification, daily notification
     * and database calls use it.
     */
    Context context=null; 
    private static String TAG="NotificationListener";
	

    /**
	 * Try to re-enable the service by toggling its component state and,
	 * on API 24 and later, requesting a rebind.
	 */
	public static void tryReconnectService(Context context) 
	{
		final PackageManager pm = context.getPackageManager();

		// Disabling and then enabling the component makes the system re-evaluate the listener
		// binding. DONT_KILL_APP keeps the calling process running.
		pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitor.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitor.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// requestRebind only exists from API 24 (N), so older versions rely on the toggle alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			requestRebind(new ComponentName(context, NotificationMonitor.class));
		}
	}
	
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    context = getApplicationContext();
	    
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_NLS_CONTROL);

	}
 
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) 
	{ 
		// The enable_reading_chat_messages preference defaults to true, so capture stays on until
		// the user turns it off.
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enable_reading_chat_messages",true)) 
			return;
    	 
        String packageName=sbn.getPackageName();
        if(packageName==null || packageName.isEmpty())  
        	return;
        
        try
        {
	        Settings settings=new Settings();
	        settings.Initialize(getApplicationContext());
			// Apps not in the list are never stored, and this app's own notifications are ignored
			// outright. Any other unlisted app can only trigger the daily notification, once more
			// than 21 hours (75,600,000 ms) have passed since the last one.
			if(!settings.isAppInList(packageName))
			{
				if(packageName.contentEquals("com.talmera.whatsdeleted"))
		        {
					return;
				}
				if(System.currentTimeMillis() - settings.getLastNotifiedMS() > 21*60*60*1000)
					DailyNotification.CheckAndShowDailyNotification(context);  
				return; 
			}
        }
        catch (Exception e) { }
		// The background notification is shown only while processNotificationPosted runs and is
		// cancelled right after it returns.
		BackgroundNotifications.generateBackgroundNotification(context,null,"Processing chat notifications",false);
        processNotificationPosted(sbn);        		
        BackgroundNotifications.cancelBackgroundNotification(context);
	} 
	
	public void processNotificationPosted(StatusBarNotification sbn) 
	{ 
		NotificationData notificationData=new NotificationData();
		notificationData.appName=sbn.getPackageName();
		try
		{
	        if(notificationData.appName!=null && (!notificationData.appName.isEmpty()))
	        {
	        	// isWhatsApp tests the package name. The later checks on appName test the display
	        	// label set below.
	        	boolean isWhatsApp=notificationData.appName.contentEquals("com.whatsapp");
	        	notificationData.timeInMS = sbn.getNotification().when;
	        	notificationData.time= utils.getDate(notificationData.timeInMS,"dd-MM-yyyy-HH-mm:ss");  
	        	notificationData.packageName =sbn.getPackageName() ;
	        	notificationData.appName =notificationData.packageName;
		   
		        try
				{
		        	PackageManager pm=getApplicationContext().getPackageManager();
		        	if(pm!=null)
					{
		        		// appName becomes the app's display label, which the deletion checks below
		        		// compare against "WhatsApp". If the lookup throws, appName stays the
		        		// package name.
		        		ApplicationInfo ai = pm.getApplicationInfo(notificationData.packageName, PackageManager.GET_META_DATA);
		        		CharSequence label=pm.getApplicationLabel(ai);
		    		    if(label!=null)
		    		    	notificationData.appName = label.toString();
					}
		        } 
			    catch (Exception e) 
			    {
			    	 
				}
		  
		        if(sbn.getNotification()!=null)
		        {
		        	// Before KitKat there are no extras, so tickerText serves as both title and
		        	// text. From KitKat on, EXTRA_TITLE and EXTRA_TEXT are read, and missing
		        	// values stay null.
		        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		        	{
		        		if(sbn.getNotification().tickerText!=null)
		        		{
		        			notificationData.title=sbn.getNotification().tickerText.toString();
		        			notificationData.text=notificationData.title;
		        		}
		        		else
		        			return;
		        	}
		        	else 
		        	{ 
			            Bundle extras = sbn.getNotification().extras;
			            if(extras==null)
			            	return;
			            notificationData.title = extras.getCharSequence(Notification.EXTRA_TITLE) == null? null : extras.getCharSequence(Notification.EXTRA_TITLE).toString();
			            notificationData.text = extras.getCharSequence(Notification.EXTRA_TEXT) == null? null : extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		        	}
		        }
		        else
		        	return;
		        // Records with an empty or missing title or text are dropped, as are those whose
		        // title is exactly "WhatsApp".
		        if(notificationData.text==null || notificationData.text.isEmpty() || notificationData.title==null || notificationData.title.isEmpty() 
		        		|| notificationData.title.contentEquals("WhatsApp"))
		        	return;
		         
		        if(notificationData.title.contentEquals("Backup in progress"))
		        	return;
		        
		        // Drops com.whatsapp texts such as "3 new messages".
		        if(isWhatsApp && notificationData.text.endsWith("new messages"))
		        	return;
		        
		        // The title passes through HistoryItem.RemoveWhatsAppNumMessages before any
		        // comparison with stored titles.
		        if(isWhatsApp) 
		        	notificationData.title=HistoryItem.RemoveWhatsAppNumMessages(notificationData.title);
		        
		        SharedPreferences settings = getSharedPreferences("settings.db", Context.MODE_PRIVATE); 
		        // Every notification except a deletion notice from an app whose label contains
		        // "WhatsApp" must be newer than last_processed_event_time, which then advances.
		        // For example, with 1000 stored, a when of 1000 is dropped and 1001 passes and
		        // stores 1001. Deletion notices skip this check and use their own key below.
		        if(!notificationData.appName.contains("WhatsApp") || !notificationData.text.equals("This message was deleted")) 
		        { 
		        	long lastEventTime=settings.getLong("last_processed_event_time", 0); 
		        	if(sbn.getNotification().when<= lastEventTime)
		    	        return;
			         
		        	SharedPreferences.Editor editor = settings.edit();
		        	editor.putLong("last_processed_event_time",sbn.getNotification().when);
		        	editor.apply();
		        } 
		        NotificationDatabase db=new NotificationDatabase();
		        db.Initialize(context,false,true); 
		        List<NotificationData> list=db.getAllData();
		        
		        if(isWhatsApp) 
		        { 
		        	if(notificationData.text.equals("This message was deleted"))
		        	{
		        		// Deletion notices have their own last time, so the same notice is not
		        		// handled twice.
		        		long lastEventTime=settings.getLong("last_deleted_msg_event_time", 0); 
			        	if(sbn.getNotification().when<= lastEventTime)
			    	        return;
			        	
		        		String text="";
		        		
		        		// Find the latest stored message from the same chat that is not yet marked
		        		// deleted and is no stored deletion notice, and mark it as deleted
		        		for(int i=list.size()-1;i>=0;i--)
				        {
				        	NotificationData d=list.get(i);  
				        	if(d.appName.equals("WhatsApp") && d.title.equals(notificationData.title) && !d.deleted && !d.text.equals("This message was deleted"))
				        	{
				        		text=d.text;
				        		d.deleted=true;
				        		break; 
				        	}
				        }
		        		// Saved now, as the repeat checks below may drop the notice before it is stored
		        		db.SaveSettings();
		        		// The text stays empty when no matching message was found, and the alert
		        		// is still raised.
		        		ShowNotificationForDeletedMessage(getApplicationContext(),notificationData.title,text);
		        		
		        		SharedPreferences.Editor editor = settings.edit();
			        	editor.putLong("last_deleted_msg_event_time",sbn.getNotification().when);
			        	editor.apply();
		        	}
		        } 
		        // Walks back from the last stored record while stored times are not older than the
		        // new one. For example, a new record at 500 returns if a stored record at 500 or
		        // later has the same title and app. The walk stops at the first record older than
		        // 500.
		        for(int i=list.size()-1;i>=0;i--)
		        {
		        	NotificationData d=list.get(i); 
		        	if(d.timeInMS >= notificationData.timeInMS && d.title.contentEquals(notificationData.title) && d.appName.contentEquals(notificationData.appName))
				        return;
		        	if(d.timeInMS < notificationData.timeInMS)
		        		break;
		        }
		        
		        // The new record is also dropped when the last stored record has the same title,
		        // app and text, whatever its time.
		        if(list.size() > 0 && list.get(list.size()-1).title.contentEquals(notificationData.title) 
		        		&& list.get(list.size()-1).appName.contentEquals(notificationData.appName) 
		        		&& list.get(list.size()-1).text.contentEquals(notificationData.text))  
		        	return;
		         
		        db.addData(notificationData);
		        db.SaveSettings();
		        
		        // The history screen is told to refresh only while the app is open.
		        if(utils.isAppOpen(this)) 
		        	HistoryActivityRecycled.sendBroadcast(this);
	        }
        }
		catch (Exception e) { }
	}
	
	/**
	 * The alert title is the chat title followed by " has deleted this message!", and its body is
	 * the recovered text.
	 */
	private void ShowNotificationForDeletedMessage(Context context,String chatTitle,String text)
	{
		String title= chatTitle + " has deleted this message!";
		BackgroundNotifications.generateDeleteAlert(context, title, text);
        
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		
	} 
}
