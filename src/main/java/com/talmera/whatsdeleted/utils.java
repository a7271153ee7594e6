/*
 * Static helpers with no shared state, so they may be called in any order. They start and destroy
 * banner ads found by the adView id, launch share, mail, other-app and market intents, format a
 * timestamp, build a mail subject and an HTML history line, and move the ChatsRecovered folder
 * from shared external storage into the app's own external files directory. OpenApp, isAppOpen,
 * sendMail and the folder move catch every exception, while shareTextUrl, GoToPlayStore and
 * sendFeedbackMail leave errors to the caller.
 */
package com.talmera.whatsdeleted;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class utils {

    /**
     * Returns quietly when the activity's layout has no adView; the listener gets the application
     * context, not the activity.
     */
    public static void AddAdView(final Activity activity) {
        final AdView adView = (AdView) activity.findViewById(R.id.adView);
        if (adView == null){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        GoogleAdListener listener = new GoogleAdListener(activity.getApplicationContext(), adView);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
    }

    /**
     * Same as the activity form, but the adView is looked up inside the given view, and the
     * activity supplies only the application context.
     */
    public static void AddAdView(final View v, final Activity activity) {
        final AdView adView = (AdView) v.findViewById(R.id.adView);
        if (adView == null){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        GoogleAdListener listener = new GoogleAdListener(activity.getApplicationContext(), adView);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
    }

    /**
     * Counterpart of AddAdView; it also does nothing when no adView is found.
     */
    public static void DestroyAdView(final Activity activity) {
        final AdView adView = (AdView) activity.findViewById(R.id.adView);
        if (adView == null) {
            return;
        }
        adView.destroy();
    }

    public static void DestroyAdView(final View view, final Activity activity) {
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        if (adView == null) {
            return;
        }
        adView.destroy();
    }

    public static void shareTextUrl(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // Add data to the intent, the receiving app will decide what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_details));

        // The chooser lets the user pick the receiving app every time instead of using a default.
        context.startActivity(Intent.createChooser(share, "Share link!"));
    }


    /**
     * Returns silently when the package has no launch intent or when starting it throws.
     */
    public static void OpenApp(Context context, String packageName) {
        try {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (i != null) {
                context.startActivity(i);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the market details page for the package; if no app handles that scheme, startActivity
     * throws to the caller.
     */
    public static void GoToPlayStore(Context context, String packageName){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        context.startActivity(i);
    }

    /**
     * The address goes in EXTRA_EMAIL as a one-element array, the form ACTION_SEND reads.
     */
    public static void sendFeedbackMail(Context context){
        String email = "feedback@chatsapp.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Feedback on Chats Recovered");
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }


    /**
     * Formats an epoch-millisecond time in the default time zone and locale with the given
     * pattern; for example 0 with the pattern yyyy gives 1970 in zones at or east of UTC. A
     * malformed pattern throws IllegalArgumentException.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Compares the package of the top task's activity with this app's package. Any failure, such
     * as an empty task list, gives false.
     */
    public static boolean isAppOpen(Context context) {
        try
        {
            // Checks whether the top running task belongs to this app.
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            String runningActivity = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            // The test passes when the top package is contained in this app's package name, so an
            // exact match counts.
            if (context.getPackageName().contains(runningActivity))
                return true;
        }
        catch (Exception e) {
        }
        return false;
    }


    /**
     * Opens a mail chooser with the given HTML body, converted to text, and a subject that may
     * carry the date; any failure is swallowed.
     */
    public static void sendMail(Context context, String body, int day, int month, int year)
    {
        try {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");

            // A negative day leaves the date out of the subject. Otherwise day 5, month 3 and
            // year 2024 give "5-Mar-2024". A month outside 1 to 12 adds no name, giving "5--2024".
            if (day >= 0) {
                String tmpDate = "" + day + "-";
                switch (month) {
                    case 1:
                        tmpDate += "Jan";
                        break;
                    case 2:
                        tmpDate += "Feb";
                        break;
                    case 3:
                        tmpDate += "Mar";
                        break;
                    case 4:
                        tmpDate += "Apr";
                        break;
                    case 5:
                        tmpDate += "May";
                        break;
                    case 6:
                        tmpDate += "Jun";
                        break;
                    case 7:
                        tmpDate += "Jul";
                        break;
                    case 8:
                        tmpDate += "Aug";
                        break;
                    case 9:
                        tmpDate += "Sep";
                        break;
                    case 10:
                        tmpDate += "Oct";
                        break;
                    case 11:
                        tmpDate += "Nov";
                        break;
                    case 12:
                        tmpDate += "Dec";
                        break;
                }
                tmpDate += "-" + year;
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My chat message History for " + tmpDate);

            } else {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My chat message History");
            }
            // The body is HTML and is sent as plain text.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds one HTML history line: a break, then time, person and message joined by " : ", then
     * another break and the number. For example t, p, m and n give "<br />t : p : m : <br /> n".
     * Inputs are inserted as given.
     */
    public static String MakeHTMLString(String time, String person, String msg, String mobileNumber)
    {
        return "<br />" + time + " : "
                + person + " : "
                + msg + " : <br /> " + mobileNumber;
    }

    /**
     * Moves the old ChatsRecovered folder into the app's external files directory and always
     * returns true. When the destination does not exist, the whole folder is renamed in one step;
     * when both exist, each entry is renamed across unless its name is already taken.
     */
    public static boolean moveFilesFromExternalDirectoryToPrivateStorage(Context context){
        try
        {
            File oldSrc = new File(Environment.getExternalStorageDirectory() + "/ChatsRecovered");
            File newDest = new File(context.getExternalFilesDir(null) + "/ChatsRecovered");
            if (!newDest.exists()){
                // The rename result is not checked; when the old folder is missing, nothing is
                // moved.
                oldSrc.renameTo(newDest);
            }
            else if (oldSrc.exists()){
                // Both old and new exist. Need to be careful now.
                String[] fileNames = oldSrc.list();
                // Starts true, so an old folder with no entries counts as fully moved.
                boolean allMoved = true;
                if (fileNames != null && fileNames.length > 0){
                    for (String fileName: fileNames)
                    {
                        File oldfile = new File(oldSrc, fileName);
                        File newFile = new File(newDest, fileName);
                        // A name already taken in the new folder is not overwritten
                        allMoved &= !newFile.exists() && oldfile.renameTo(newFile);
                    }
                }
                // Remove whatever is left in the old directory, unless an entry failed to move.
                File[] children = oldSrc.listFiles();
                // Leftovers are deleted only after every entry moved; one collision or failed
                // rename leaves every remaining old file in place.
                if (allMoved && children != null && children.length > 0) {
                    for (File child : children) {
                        child.delete();
                    }
                }
                // Deleting a directory succeeds only when it is empty, so a folder still holding
                // unmoved files remains.
                oldSrc.delete();
            }
        }
        catch (Exception e){
        }

        return true;
    }
}
