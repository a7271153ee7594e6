/*
 * Shows the help screen with a banner ad and an up button, and starts loading a full-screen
 * interstitial ad when created. A back press shows that ad if it has loaded, and the activity
 * finishes only once the ad is dismissed or fails to show. With no ad ready, back and up both
 * finish straight away. The feedback button sends a mail through utils.
 */
package com.talmera.whatsdeleted;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class HelpActivity extends AppCompatActivity
{
	private InterstitialAd mInterstitial = null;
	/**
	 * Kept so the ad callbacks, which are anonymous classes, can finish this activity.
	 */
	private Activity mActivity = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        mActivity = this;

		setContentView(R.layout.help);
		
		utils.AddAdView(this);	

		ActionBar ab = getSupportActionBar();     
		if(ab != null)
		{	
			ab.setHomeButtonEnabled(true);    			
			ab.setDisplayHomeAsUpEnabled(true);			
		}

		LoadInterstitialAd();
    }        

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			finish();
			// Consuming the up press and finishing returns to whatever screen started this one.
			return(true);		
		}
		
		return super.onOptionsItemSelected(item);
	}       

	private void LoadInterstitialAd()
	{
		try
		{
			AdRequest adRequest = new AdRequest.Builder().build();

			// Loading runs in the background. Until onAdLoaded runs, mInterstitial stays null and
			// back presses just finish.
			InterstitialAd.load(this,getResources().getString(R.string.admob_help_fullscreen_key), adRequest, new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					mInterstitial = interstitialAd;
					mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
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
							// Clearing the reference once the ad is on screen means it is never
							// shown twice. Closing then relies on the dismiss callback.
							mInterstitial = null;
						}
					});
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					// A failed load leaves no ad, so back falls through to finish().
					mInterstitial = null;
				}
			});
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// The activity is closed once the interstitial is dismissed
		if(mInterstitial != null)
		{
			// Returning here skips finish(). The ad callbacks close the activity instead.
			mInterstitial.show(this);
			return;
		}

		finish();
	}

	
	public void buttonClick(View v)
	{
		// Buttons are told apart by their view tag, and only "email_us" is handled.
		if(v.getTag().equals("email_us"))
		{
			utils.sendFeedbackMail(this);
			return;
		}
	}
}
