/*
 * Shows the preference screen from R.xml.preferences and wires its reset button to wipe stored
 * notifications after a confirmation dialog. It also starts loading an interstitial ad when
 * created. Back shows that ad if one has finished loading, and the activity finishes when the ad
 * is dismissed or fails to show. With no loaded ad, back finishes at once.
 */
package com.talmera.whatsdeleted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.talmera.whatsdeleted.notification.NotificationDatabase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	private Context mContext=null;
	/**
	 * Holds a loaded, not yet shown ad. It is null before loading finishes, after a failed load
	 * and once the ad has been shown, so back shows an ad at most once.
	 */
	private InterstitialAd mInterstitial=null;
    private Activity mActivity=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mActivity=this;
		mContext=this;
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		InitializeResetButton(this);
		LoadInterstitialAd();
	}
	
	private void LoadInterstitialAd()
	{
		try
		{	  
			AdRequest adRequest = new AdRequest.Builder().build();
			// The ad unit id comes from a string resource. Loading is asynchronous, so pressing
			// back before onAdLoaded simply finishes the screen. Exceptions thrown while starting
			// the load are ignored.
			InterstitialAd.load(this,getResources().getString(  R.string.admob_settings_fullscreen_key),  adRequest, new InterstitialAdLoadCallback() 
	        {
	            @Override
	            public void onAdLoaded(InterstitialAd interstitialAd)
	            {
	            	mInterstitial = interstitialAd; 
	            	mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback()
			        {
						@Override
			            public void onAdDismissedFullScreenContent() 
			            {
			            	// Finishing here makes closing the ad also close the settings screen,
			            	// just as back would have without an ad.
			            	mActivity.finish();
			            }
						@Override
			            public void onAdFailedToShowFullScreenContent(AdError adError)
			            {
			            	mActivity.finish();
			            }
			            
			            @Override
			            public void onAdShowedFullScreenContent() 
			            {  
			            	// Cleared once shown, so a later back press calls finish instead of
			            	// showing a used ad.
			            	mInterstitial = null;
			            }
			        }); 
	            }  
	            
	            @Override
	            public void onAdFailedToLoad(LoadAdError loadAdError)
	            {
	            	mInterstitial=null;
	            }  
			});
		}
		catch (Exception e) { }
	}
	
    public void onBackPressed()
    {
    	if(mInterstitial!=null)
		{
    		mInterstitial.show(this);
		}
    	else
    		finish();
	}

	/**
	 * The database is loaded once when the screen opens and is captured by the click handler.
	 * Confirming with Yes calls reset and then SaveSettings on that instance and shows a toast.
	 * Cancel only dismisses.
	 */
	private void InitializeResetButton(final Context context)
	{
		final NotificationDatabase db=new NotificationDatabase();
		db.Initialize(context,true,false); 
			 
	    Preference reset_button = findPreference("reset_button");
	    reset_button.setOnPreferenceClickListener
	    		( 
	            new Preference.OnPreferenceClickListener() 
	            {
	                public boolean onPreferenceClick(Preference preference) 
	                {
	                	new AlertDialog.Builder(context)
	    				.setMessage(mContext.getString(R.string.are_you_sure_to_delete_recs))
	    				.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() 
						{
	    					@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								db.reset();
								db.SaveSettings();
								Toast.makeText(context, "Reset successful", Toast.LENGTH_LONG).show();
							}
						})
	    				.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
	    				.show();
	                    // Returning true marks the preference click as handled.
	                    return true;
	                }
	            }
	    );  
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		 
	}
}
