/*
 * Hosts the main screen and routes the user to the other screens. On creation it adds an ad view
 * and shows a text ad panel when that ad was never clicked and more than 10 notifications are
 * stored. It also asks the listener service to reconnect, may open the history screen, calls
 * BackgroundNotifications to cancel and clear notifications, and runs a one-time storage
 * migration. onResume keeps prompting for notification listener access and refreshes the app list
 * once per instance. Button taps are dispatched by the view's tag string in buttonClick and
 * downloadUrl. Request codes link startActivityForResult calls to onActivityResult, and a deferred
 * status-screen launch is finished in onRequestPermissionsResult.
 */
package com.talmera.whatsdeleted;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talmera.whatsdeleted.appslist.AppsDatabase;
import com.talmera.whatsdeleted.appslist.AppsListViewActivity;
import com.talmera.whatsdeleted.notification.NotificationDatabase;
import com.talmera.whatsdeleted.util.BackgroundNotifications;

public class MainActivity extends Activity  
{	
	/**
	 * Request code for the system notification listener settings screen; a result carrying it
	 * makes onActivityResult check access again.
	 */
	private static int NOTIFICATION_ACCESS_ACTIVITY_CODE = 100;
	/**
	 * Request code for the history screen; a result carrying it can lead to the rate dialog in
	 * onActivityResult.
	 */
	private static int CHAT_HISTORY_ACTIVITY_CODE = 101;
	/**
	 * While true, each onResume checks listener access and may show the non-cancelable prompt.
	 * onActivityResult clears it when the user comes back from settings still without access, so
	 * that prompt is not forced again on every resume.
	 */
	private boolean mShowNotificationAccess= true;
	/**
	 * Makes onResume call AppsDatabase.InitializeAppListIfNeeded only on the first resume of this
	 * activity instance.
	 */
	private boolean mRefreshAppList=true;
	private boolean mIsTOSDialogShown=false;
	/**
	 * Set by buttonClick when the status screen needs storage permission first;
	 * onRequestPermissionsResult opens the screen and clears it.
	 */
	private boolean mWhatsAppStatusLaunchPending=false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.activity_main);  
			 
		utils.AddAdView(this);
		
    	mShowNotificationAccess=true;

    	Settings settings=new Settings();
        settings.Initialize(this);
		 
        NotificationDatabase db=new NotificationDatabase();
		db.Initialize(this, true, false); 
		 
		// The text ad panel stays hidden unless its ad was never clicked and more than 10
		// notifications are stored; for example, 11 stored and not clicked shows it, while 10 does
		// not.
		if(!settings.getTextAdClicked() && db.getSize() > 10) 
				findViewById(R.id.text_ads_layout).setVisibility(View.VISIBLE);
		  
        // Toggles the listener component so the system binds the notification listener again; see
        // NotificationMonitor.tryReconnectService.
        NotificationMonitor.tryReconnectService(this);      
        
        // An origin extra equal to "1" (case ignored) opens the history screen at once. Its result
        // returns under CHAT_HISTORY_ACTIVITY_CODE, like a tap on the list button.
        String origin=getIntent().getStringExtra("origin");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        { 
            if(origin!=null && origin.equalsIgnoreCase("1")) 
        		startActivityForResult(new Intent(this,HistoryActivityRecycled.class),CHAT_HISTORY_ACTIVITY_CODE);
        }
        else 
        {
            if(origin!=null && origin.equalsIgnoreCase("1")) 
        		startActivityForResult(new Intent(this,HistoryActivityRecycled.class),CHAT_HISTORY_ACTIVITY_CODE);
        }
		BackgroundNotifications.cancelBackgroundNotification(this);
        BackgroundNotifications.clearAllNotification(this);
        MoveFileFromExternalStorageToPrivateStorage();
	}
	
	/**
	 * Tries the move only while the old_content_moved_to_new_path preference is false, and only
	 * when WRITE_EXTERNAL_STORAGE is granted. The flag is written only when
	 * utils.moveFilesFromExternalDirectoryToPrivateStorage returns true, so a denied or failed
	 * attempt is tried again on the next onCreate.
	 */
	private void MoveFileFromExternalStorageToPrivateStorage() 
	{
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
		boolean isMoved=sharedPref.getBoolean("old_content_moved_to_new_path",false);
		if(!isMoved)
		{
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
			{
                if(utils.moveFilesFromExternalDirectoryToPrivateStorage(this))
                {
                    SharedPreferences.Editor editor=sharedPref.edit();
                    editor.putBoolean("old_content_moved_to_new_path",true);
                    editor.apply();
                }
            }
		}
	}
	
	
	/**
	 * Offers to open this app's store page. The positive button stores the rated flag, after which
	 * onActivityResult no longer shows this dialog and showAppList offers the website button
	 * instead of the rate button. The negative button only dismisses.
	 */
	private void ShowRateDialog()
	{
		new AlertDialog.Builder(this,R.style.MyAlertDialogStyle)
			.setTitle(getResources().getString(R.string.rate_heading))
			.setMessage(getResources().getString(R.string.rate_text))
			.setPositiveButton(getResources().getString(R.string.go_to_play_store), new DialogInterface.OnClickListener() 
			{
				@Override
	            public void onClick(DialogInterface dialog, int whichButton) 
				{
	            	dialog.dismiss();
	            	utils.GoToPlayStore(MainActivity.this, "com.talmera.whatsdeleted");
	            	// Settings is loaded fresh here, then the rated flag is set and saved.
	            	Settings settings=new Settings();
	            	settings.Initialize(MainActivity.this);
            		settings.setAppRated(true);
            		settings.SaveSettings();
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	                dialog.dismiss();
	            }
	        })
	        .setCancelable(true)
	        .show();	
	}
	
	public void onResume()
	{
		super.onResume();
		
		// The check runs on every resume while the flag is set, so returning to this screen with
		// access still off brings the prompt back.
		if(mShowNotificationAccess)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
		        Log.i("Main", "onResume - checkNotificationAccessAndPermission");
		        checkNotificationAccessAndPermission();
			}
			else 
			{
				Log.i("Main", "onResume - checkNotificationAccessAndPermission");
				checkNotificationAccessAndPermission();
			}
		}
			
		if(mRefreshAppList)
		{
			// The flag is cleared right after, so the app list setup runs once per activity
			// instance.
			AppsDatabase.InitializeAppListIfNeeded(this);
			mRefreshAppList=false;
		}
	}
	
    /**
     * Does nothing when access is already on. Otherwise it shows a dialog that cannot be cancelled
     * and whose only button opens the system notification listener settings. The result comes back
     * to onActivityResult under NOTIFICATION_ACCESS_ACTIVITY_CODE.
     */
    private void checkNotificationAccessAndPermission()
    {
    	if (!checkNotificationEnabled(this))
		{
    		new AlertDialog.Builder(this,R.style.MyAlertDialogStyle)
    			.setTitle(getResources().getString(R.string.notification_access_heading))
    			.setMessage(getResources().getString(R.string.notification_access_message))
    			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
 				{
    				@Override
    	            public void onClick(DialogInterface dialog, int whichButton) 
    				{
    	            	dialog.dismiss();
    	            	MainActivity.this.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),NOTIFICATION_ACCESS_ACTIVITY_CODE);        						              					
    	            }
    	        })
    	        .setCancelable(false)
    	        .show();
		} 
    }
 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Any result with the storage request code clears the pending flag. grantResults is not read here.
        if(requestCode==Permissions.STORAGE_PERMISSION_REQUEST_CODE)
        {
        	// Only a launch that buttonClick deferred for this permission request is carried out
        	// here.
        	if(mWhatsAppStatusLaunchPending)
        	{
        		startActivity(new Intent(this,WhatsAppStatus.class));
        	}
        	mWhatsAppStatusLaunchPending=false;
        }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// Back from listener settings without access: the onResume prompt is switched off, and
			// this cancelable dialog offers one more trip to settings or a cancel.
			if(requestCode==NOTIFICATION_ACCESS_ACTIVITY_CODE)
			{
			   if (!checkNotificationEnabled(this))
			   {
					mShowNotificationAccess=false;
					new AlertDialog.Builder(this,R.style.MyAlertDialogStyle)
		    			.setTitle(getResources().getString(R.string.notification_access_heading))
		    			.setMessage(getResources().getString(R.string.notification_access_message))
		    			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	    				{
		    				@Override
		    	            public void onClick(DialogInterface dialog, int whichButton) 
		    				{
		    	            	dialog.dismiss();
		    	            	MainActivity.this.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),NOTIFICATION_ACCESS_ACTIVITY_CODE);        						              					
		    	            }
		    	        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int id) 
		    	            {
		    	                dialog.dismiss();
		    	            }
		    	        }).setCancelable(true).show();
			   }
			}
			else if(requestCode==CHAT_HISTORY_ACTIVITY_CODE)
			{
				// After the history screen, the rate dialog appears only if the app is not yet
				// marked rated and more than 10 notifications are stored, the same threshold
				// onCreate uses for the text ad.
				Settings settings=new Settings();
	        	settings.Initialize(this);
				NotificationDatabase db=new NotificationDatabase();
				db.Initialize(this, true, false); 
				if(!settings.getAppRated() && db.getSize() > 10)
					ShowRateDialog();
			}
		}
		catch (Exception e) {}
	}
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        utils.DestroyAdView(this);
    }
	 
	/**
	 * Looks for this package name as a substring of the enabled_notification_listeners secure
	 * setting, which lists the enabled listener components. A missing setting or any exception
	 * returns false.
	 */
	public static boolean checkNotificationEnabled(Context context)
	{
		boolean retval= false;
		try
		{
			String desc=android.provider.Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			if (desc != null && desc.contains(context.getPackageName())) 
	        {
				retval= true;
	        }
		}
		catch(Exception e) 
		{
			e.printStackTrace(); 
		}
		return retval;
	
	}
	 
	/**
	 * Back does not close the screen directly. It opens the app-list dialog in exit mode, and the
	 * activity finishes only through that dialog's buttons.
	 */
	public void onBackPressed()
	{
		showAppList(true);
	}
	
	/**
	 * Builds a dialog around the all_app_list layout, which carries its own ad view. The neutral
	 * and cancel paths destroy that ad view. isBackPressed picks the neutral label (exit or ok)
	 * and whether the neutral button finishes the activity. Both positive choices finish the
	 * activity.
	 */
	public void showAppList(final boolean isBackPressed)
	{
		final View appListView = LayoutInflater.from(this).inflate(R.layout.all_app_list, null);
		
		utils.AddAdView(appListView,MainActivity.this);
		
		String message=getString(isBackPressed ? R.string.exit : R.string.ok);
		
		AlertDialog.Builder dialog=new android.app.AlertDialog.Builder(this,R.style.MyAlertDialogStyle)
								.setView(appListView)	
								.setNeutralButton(message, new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											utils.DestroyAdView(appListView,MainActivity.this);
		            						dialog.dismiss();
											if(isBackPressed)
											{
												MainActivity.this.finish();
											}
										}
									}
								)
								 
								.setCancelable(true)
								.setOnCancelListener
								( 
									new DialogInterface.OnCancelListener() 
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											utils.DestroyAdView(appListView,MainActivity.this);
											dialog.dismiss();
										}
									}
							    );
		 
		final Settings settings=new Settings();
    	settings.Initialize(this);
    	// The website button appears only when the dialog was opened from the download button and
    	// the app is already rated. In every other case the rate button appears.
    	if(!isBackPressed && settings.getAppRated())
    	{
    		dialog.setPositiveButton(getString(R.string.visit_our_website), new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-apps.example"));
	            	startActivity(intent);
	            	utils.DestroyAdView(appListView,MainActivity.this);
	            	dialog.dismiss();
	            	finish();
	            }
	        });
    	}
    	else
    	{
    		dialog.setPositiveButton(getString(R.string.rate_app), new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talmera.whatsdeleted"));
	            	startActivity(intent);
	            	// The captured Settings is initialized again at click time, so the rated flag
	            	// is written onto freshly loaded values.
	            	settings.Initialize(MainActivity.this);
            		settings.setAppRated(true);
            		settings.SaveSettings();
	            	dialog.dismiss();
	            	finish();
	            }
	        });
    	}
		dialog.show();
	}

	/**
	 * Static so any Context can open the help screen.
	 */
	public static void showHelp(Context context)
    {
		context.startActivity(new Intent(context,HelpActivity.class));
    }		
	
	/**
	 * Dispatches on the view's string tag. A null view returns at once, and a tag that matches no
	 * branch does nothing.
	 */
	public void buttonClick(View v)
	{
		if(v==null)
			return;
		if(v.getTag().equals("list_view"))
		{
			startActivityForResult(new Intent(this,HistoryActivityRecycled.class),CHAT_HISTORY_ACTIVITY_CODE);
		}
		else if(v.getTag().equals("whatsapp_status"))
		{
			// From Android 10 (Q) the status screen opens without a storage check. Below that it
			// needs storage permission. If the permission is missing, it is requested and the
			// launch is deferred through mWhatsAppStatusLaunchPending.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
				startActivity(new Intent(this,WhatsAppStatus.class));
			else if(Permissions.isStoragePermissionAvailable(this))
			{
				startActivity(new Intent(this,WhatsAppStatus.class));
			}
			else
			{
				Permissions.checkStoragePermissions(this,this);
				mWhatsAppStatusLaunchPending=true;
			}
		}
		else if(v.getTag().equals("app_list_prefs"))
		{
			startActivity(new Intent(this,AppsListViewActivity.class));
		}	
		else if(v.getTag().equals("help"))
		{
			showHelp(this);
		}
		else if(v.getTag().equals("download"))
		{
			showAppList(false);
		}
		else if(v.getTag().equals("settings"))
		{
			startActivity(new Intent(this,PreferencesActivity.class));
		}
		else if(v.getTag().equals("export"))
		{
			startActivity(new Intent(this,ExportActivity.class));
		}
		else if(v.getTag().equals("share"))
		{
			utils.shareTextUrl(this);
		}
		else if(v.getTag().equals("download_text_ad"))
		{
			// Opens the advertised app's store page and saves the clicked flag, so onCreate keeps
			// the text ad panel hidden from then on.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.trackmyphones.recoverphoneusingchatmessages")));
			Settings settings=new Settings();
        	settings.Initialize(this);
        	settings.setTextAdClicked(true);
        	settings.SaveSettings();
		}
	}

	public void downloadUrl(View v)
	{
		String url=null;
		boolean likeUs= v.getTag().equals("likeus");
		if(likeUs)
			url="https://www.facebook.com/ExampleVendorPage";
		else if(v.getTag().equals("subscribe"))
			url="https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID?sub_confirmation=1";
		else if(v.getTag().equals("local_cell_tracker"))
			url="market://details?id="+"com.local_cell_tracker_updated";
		else if(v.getTag().equals("streetlens"))
			url="market://details?id="+"com.trackyapps.street_lens";
		else if(v.getTag().equals("gcmcallsmstracker"))
			url="market://details?id="+"com.gcm_call_sms_tracker.updated";
		else if(v.getTag().equals("electric_screen"))
			url="market://details?id="+"com.shreek.electric_screen";
		else if(v.getTag().equals("track_my_phone"))
			url="market://details?id="+"com.trackmyphone_pro";
		else if(v.getTag().equals("women_safety"))
			url="market://details?id="+"com.awesome_apps.women_safety";
		else if(v.getTag().equals("chat_message_tracker"))	
			url="market://details?id="+"com.trackerapps.whatsaptracker";	
		else if(v.getTag().equals("auto_reply_to_cm"))	
			url="market://details?id="+"com.trackme.autoreplytochatmessages";	
		else if(v.getTag().equals("track_my_phone_whatsapp"))	
			url="market://details?id="+"com.trackmyphones.recoverphoneusingchatmessages";	
		else if(v.getTag().equals("chats_recovered"))	
			url="market://details?id="+"com.talmera.whatsdeleted";
		else if(v.getTag().equals("remote_cell_tracker"))	
			url="market://details?id="+"com.gcm_celltracker";
		else if(v.getTag().equals("cell_tracker_green"))	
			url="market://details?id="+"com.apps.rct";
		else if(v.getTag().equals("recover_lost_phone"))
			url="market://details?id="+"com.trackmyphones.recoverphoneusingchatmessages";
		else if(v.getTag().equals("live_mobile_location"))
			url="market://details?id="+"com.devforplayapp.livemobilelocation";
			
		if(url!=null)	
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
