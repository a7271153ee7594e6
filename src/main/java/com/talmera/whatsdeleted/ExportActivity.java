/*
 * Lets the user mail the stored notification history, either all of it or only one day picked from
 * a spinner. onCreate starts loading an interstitial ad and, when the database holds no records,
 * offers to open the notification-listener settings. onResume rebuilds the spinner from the
 * database, and its listener sets mIsHeading and mDay/mMonth/mYear. The export button runs
 * SendMail on a background task; SendMail reads those fields to filter records into an HTML body
 * for utils.sendMail. Back press shows the loaded interstitial if there is one, and the ad
 * callbacks finish the activity once it is dismissed or fails to show.
 */
package com.talmera.whatsdeleted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.talmera.whatsdeleted.notification.NotificationData;
import com.talmera.whatsdeleted.notification.NotificationDatabase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.List;

public class ExportActivity extends Activity {
    /**
     * Request code passed along with the notification-listener settings intent.
     */
    private static int NOTIFICATION_ACCESS_ACTIVITY_CODE = 100;

    private InterstitialAd interstitial;
    /**
     * True when a specific date, not "All", is selected; SendMail then keeps only records from
     * mDay/mMonth/mYear.
     */
    boolean mIsHeading = false;

    /**
     * The selected date, with the month 1-based, as parsed from array_spinner_time.
     */
    int mDay = 0, mMonth = 0, mYear = 0;
    Context mContext = null;
    /**
     * Set by the load callback and cleared once the ad has been shown or has failed to load; while
     * it is null, back press finishes at once.
     */
    private InterstitialAd mInterstitial = null;
    private Activity mActivity = null;
    /**
     * Guards the export button so a second task is not started while one is still running; the
     * task sets it back to true.
     */
    boolean isClickable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.export_layout);
        utils.AddAdView(this);
        mContext = this;
        LoadInterstitialAd();

        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(this, false, false);
        List<NotificationData> records = db.getAllData();
        // With no records, nothing can be exported, so the user is pointed to the
        // notification-access settings instead.
        if (records.size() == 0) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle(getResources().getString(R.string.no_data_to_export)).setMessage(getResources().getString(R.string.no_data_to_export_message)).setPositiveButton(getResources().getString(R.string.check_notification_access), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This action string is the platform's notification-listener settings screen.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    ExportActivity.this.startActivityForResult(intent, ExportActivity.NOTIFICATION_ACCESS_ACTIVITY_CODE);
                }
            }).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(true).show();
        }
    }

    private void LoadInterstitialAd() {
        // Loading is asynchronous. Any exception while building or starting the request is
        // swallowed, so the activity still works without an ad.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, getResources().getString(R.string.admob_export_fullscreen_key), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The mInterstitial reference will be null until
                    // an ad is loaded.
                    ExportActivity.this.mInterstitial = interstitialAd;
                    ExportActivity.this.mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        /**
                         * Called when fullscreen content is dismissed.
                         */
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            // Back press deferred finishing to this point, so the activity closes
                            // only after the ad is gone.
                            mActivity.finish();

                        }

                        /**
                         * Called when fullscreen content failed to show.
                         */
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            mActivity.finish();
                        }

                        /**
                         * Called when fullscreen content is shown.
                         * Make sure to set your reference to null so you don't
                         * show it a second time.
                         */
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Dropping the reference makes a later back press finish directly
                            // instead of showing an ad that was already used.
                            ExportActivity.this.mInterstitial = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ExportActivity.this.mInterstitial = null;
                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        if (mInterstitial != null) {
            mInterstitial.show(this);
        } else
            finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that dates of records added since the last visit show up.
        SetDatesInSpinner();
    }

    /**
     * Spinner labels; array_spinner_time holds a parallel "day-month-year" key at the same index,
     * which the selection listener parses.
     */
    private String[] array_spinner;
    private String[] array_spinner_time;

    private void SetDatesInSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.period);
        // Fixed-size buffers sized to MAX_ENTRY_IN_DATE_COMBO (60). Unused slots stay null and are
        // cut off below.
        String[] temp = new String[Constants.MAX_ENTRY_IN_DATE_COMBO];
        String[] temp_time = new String[Constants.MAX_ENTRY_IN_DATE_COMBO];
        for (int i = 0; i < Constants.MAX_ENTRY_IN_DATE_COMBO; i++) {
            temp[i] = null;
            temp_time[i] = null;
        }


        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(this, false, false);
        // Index 0 is the "All" choice at every rebuild; dates start at index 1.
        temp[0] = "All";
        temp_time[0] = "All";
        int index = 1;
        List<NotificationData> records = db.getAllData();
        int dataBaseSize = records.size();
        if (dataBaseSize != 0) {
            int currDay, currMonth, currYear, currHour, currMinute;
            int prevYear = 0, prevMonth = 0, prevDay = 0;
            // Walks the records from the end of the list back to the start. An entry is added
            // whenever a record's date differs from the last added date, so only adjacent records
            // of the same day fold into one entry. For example, two records on day A followed by
            // one on day B give All, A, B.
            for (int i = dataBaseSize - 1; i >= 0; --i) {
                NotificationData record = records.get(i);
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(record.timeInMS);
                currYear = c1.get(Calendar.YEAR);
                currMonth = c1.get(Calendar.MONTH) + 1;
                currDay = c1.get(Calendar.DAY_OF_MONTH);
                currHour = c1.get(Calendar.HOUR_OF_DAY);
                currMinute = c1.get(Calendar.MINUTE);
                // prevYear is 0 only before the first entry is added, so the first record always
                // opens a new entry.
                if ((prevYear == 0 || (prevYear != currYear || prevDay != currDay || prevMonth != currMonth))) {
                    temp[index++] = HistoryItem.getHeadingDateString(currDay, currMonth);
                    temp_time[index - 1] = currDay + "-" + currMonth + "-" + currYear;
                    // Stops once all 60 slots are used, so index never runs past the buffers.
                    if (index >= Constants.MAX_ENTRY_IN_DATE_COMBO) {
                        break;
                    }
                    prevMonth = currMonth;
                    prevDay = currDay;
                    prevYear = currYear;
                }
            }
        }
        // Copied into arrays of exactly index entries so the adapter shows no null items.
        array_spinner = new String[index];
        array_spinner_time = new String[index];
        for (int i = 0; i < index; i++) {
            array_spinner[i] = temp[i];
            array_spinner_time[i] = temp_time[i];

        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // For an ArrayAdapter the item id equals the position, so id 0 is "All" and other
                // ids index array_spinner_time.
                if (id == 0) {
                    mIsHeading = false;
                } else {
                    mIsHeading = true;
                    // Splits a key such as "7-3-2024" into day 7, month 3 and year 2024.
                    String[] splits = array_spinner_time[(int) id].split("-");
                    mYear = Integer.parseInt(splits[2]);
                    mMonth = Integer.parseInt(splits[1]);
                    mDay = Integer.parseInt(splits[0]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Dispatches on the view's tag; only the "export_button" tag does anything.
     */
    public void buttonClick(View v) {
        Object buttonId = v.getTag();
        if (buttonId.equals("export_button")) {
            // The task starts only when none is running; the toast appears on every press.
            if (isClickable)
                new SendMailAsyncTask().execute();
            isClickable = false;
            Toast.makeText(this, "Processing export option. Please wait!", Toast.LENGTH_SHORT).show();
        }
    }

    private class SendMailAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Runs SendMail off the UI thread, since it reads the whole database and builds the body
         * string.
         */
        protected Boolean doInBackground(String... params) {
            SendMail();
            isClickable = true;
            return true;
        }

        protected void onPostExecute(Boolean result) {
            isClickable = true;
        }
    }

    /**
     * Builds an HTML body with a header line, then one formatted line per kept record. Records are
     * read from the end of the list back to the start, the same order the spinner uses. The body
     * is then handed to utils.sendMail.
     */
    private void SendMail() {
        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(mContext, false, false);


        List<NotificationData> records = db.getAllData();
        int dataBaseSize = records.size();
        String mailString = "This Chat message history was sent from Chats Recovered app - https://play.google.com/store/apps/details?id=com.talmera.whatsdeleted" + "<br /><p><style=\"font-weight:bold;\">Time Date</span> : App: Sender: Message <br /> <br /></p>";
        for (int i = dataBaseSize - 1; i >= 0; --i) {
            NotificationData record = records.get(i);
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(record.timeInMS);
            int currYear = c1.get(Calendar.YEAR);
            int currMonth = c1.get(Calendar.MONTH) + 1;
            int currDay = c1.get(Calendar.DAY_OF_MONTH);
            int currHour = c1.get(Calendar.HOUR_OF_DAY);
            int currMinute = c1.get(Calendar.MINUTE);
            // With "All" selected every record is kept; otherwise only records whose year, 1-based
            // month and day match the selection.
            if (!mIsHeading || (currYear == mYear && currMonth == mMonth && currDay == mDay)) {
                String dateString = HistoryItem.ConvertToShortTime(currDay, currMonth, currYear, currHour, currMinute, false);
                mailString += utils.MakeHTMLString(dateString, record.appName, record.title, record.text);
                mailString += "<br>";

            }
        }
        if (!mIsHeading) {
            // -1 for day, month and year goes with an unfiltered export; a filtered export passes
            // the chosen date.
            utils.sendMail(mContext, mailString, -1, -1, -1);

        } else {
            utils.sendMail(mContext, mailString, mDay, mMonth, mYear);
        }
    }
}
