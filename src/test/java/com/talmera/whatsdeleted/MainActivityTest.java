/*
 * Exercises MainActivity under Robolectric: the notification-access prompt, the work done on start
 * once access exists, the ad row and rating prompts that depend on the stored record count, and
 * the screen each tagged home button opens. Access is granted by writing the listener component
 * into the enabled_notification_listeners secure setting; most tests do this before start() so the
 * prompt stays away. getNextStartedActivity takes one intent off the shadow's queue per call, so
 * each click is matched with exactly one read. Dialog buttons are clicked and the main looper is
 * then idled, so work posted by the click is done before the assertions run.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.install;
import static com.talmera.whatsdeleted.Fixtures.storeNumbered;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.talmera.whatsdeleted.appslist.AppsData;
import com.talmera.whatsdeleted.appslist.AppsDatabase;
import com.talmera.whatsdeleted.appslist.AppsListViewActivity;
import com.talmera.whatsdeleted.util.BackgroundNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start, post-create, resume and visible before the
     * activity is returned.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(app(), MainActivity.class));
    }

    /**
     * Stores NotificationMonitor's flattened component name, the form the platform uses in this
     * setting, so the app's own check finds its listener enabled.
     */
    private static void grantNotificationAccess() {
        android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationMonitor.class).flattenToString());
    }

    /**
     * Home buttons are found by their view tag on the window's decor view.
     */
    private static void click(Activity activity, String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Settings settings() {
        Settings settings = new Settings();
        settings.Initialize(app());
        return settings;
    }

    @Test
    public void startAsksForNotificationAccessUntilTheUserComesBackWithout() {
        // Without access, start shows a prompt that cannot be cancelled, and its negative button
        // is hidden the first time.
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notification_access_heading), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // The positive button starts the notification-listener settings screen for a result.
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settingsScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settingsScreen.getAction());

        // Coming back with RESULT_CANCELED is expected to show a second prompt, this time with a
        // Cancel button. Choosing Cancel should end the prompting.
        shadowOf(activity).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != dialog && second.isShowing());
        assertEquals(activity.getString(R.string.cancel), second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        clickButton(second, AlertDialog.BUTTON_NEGATIVE);

        // No more prompts on later resumes.
        shadowOf(activity).getNextStartedActivity();
        // The intent started by Cancel is taken off the queue above, and the reset clears the last
        // dialog, so a null after onResume means no new prompt was shown.
        ShadowAlertDialog.reset();
        activity.onResume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithAccessReconnectsTheListenerAndClearsTheNotices() {
        // With access granted first, start is expected to request one listener rebind, keep the
        // listener component enabled, and cancel every posted notification, including the delete
        // alert posted here.
        grantNotificationAccess();
        BackgroundNotifications.generateDeleteAlert(app(), "Alice has deleted this message!", "Hi");
        // The rebind count is read before start so that only the increase caused by start is
        // checked.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();

        start();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), NotificationMonitor.class)));
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void launchFromANoticeOpensTheHistory() {
        grantNotificationAccess();
        // An origin extra of "1" makes start go straight to the history screen.
        MainActivity activity = start(new Intent(app(), MainActivity.class).putExtra("origin", "1"));

        assertEquals(HistoryActivityRecycled.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textAdRowShowsWithMoreThanTenRecordsUntilClicked() {
        grantNotificationAccess();
        // Ten records keep the ad row hidden and an eleventh shows it, so the rule is more than
        // ten. After one click on the ad, a new start hides the row again.
        storeNumbered(10, 1000);
        assertEquals(View.GONE, start().findViewById(R.id.text_ads_layout).getVisibility());

        // This adds a record at the same time as an earlier one; only the total count matters
        // here.
        storeNumbered(1, 1000);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_ads_layout).getVisibility());
        click(activity, "download_text_ad");
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));

        assertEquals(View.GONE, start().findViewById(R.id.text_ads_layout).getVisibility());
    }

    @Test
    public void startMovesOldSavedFilesIntoTheAppFolder() throws Exception {
        // Write permission is granted, and a ChatsRecovered folder with one file is made under the
        // external storage root. Start is expected to move the file into the app's external files
        // folder and delete the old folder.
        grantNotificationAccess();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = new File(Environment.getExternalStorageDirectory(), "ChatsRecovered");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "image.jpeg").toPath(), new byte[]{1, 2, 3});

        start();

        File moved = new File(app().getExternalFilesDir(null), "ChatsRecovered/image.jpeg");
        assertTrue(moved.exists());
        assertFalse(old.exists());

        // A first start with both folders there: a file whose name is taken stays where it was.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        // Expected: the image.jpeg already moved keeps bytes 1, 2, 3; the new image.jpeg with byte
        // 4 stays in the old folder; and image1.jpeg, whose name is free, is moved.
        assertTrue(old.mkdirs());
        Files.write(new File(old, "image.jpeg").toPath(), new byte[]{4});
        Files.write(new File(old, "image1.jpeg").toPath(), new byte[]{5});
        start();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(old, "image.jpeg").toPath()));
        assertTrue(new File(moved.getParentFile(), "image1.jpeg").exists());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        grantNotificationAccess();
        MainActivity activity = start();
        // Pairs each home-button tag with the activity class it must start.
        String[][] screens = {
                {"list_view", HistoryActivityRecycled.class.getName()},
                {"whatsapp_status", WhatsAppStatus.class.getName()},
                {"app_list_prefs", AppsListViewActivity.class.getName()},
                {"help", HelpActivity.class.getName()},
                {"settings", PreferencesActivity.class.getName()},
                {"export", ExportActivity.class.getName()},
        };
        for (String[] screen : screens) {
            // The tag is the assertion message, so a failure names the button. Each click is
            // expected to start exactly one activity.
            click(activity, screen[0]);
            assertEquals(screen[0], screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Share starts a chooser that wraps an ACTION_SEND intent carrying the share_details text.
        click(activity, "share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_details), share.getStringExtra(Intent.EXTRA_TEXT));

        // Download opens a dialog whose content includes the adView.
        click(activity, "download");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.adView));
    }

    @Test
    public void belowApi29StatusesWaitForTheStoragePermission() {
        grantNotificationAccess();
        MainActivity activity = start();
        // SDK_INT is set to 28 only around the click and restored in finally, so later code in the
        // same run sees the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            click(activity, "whatsapp_status");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The system's permission screen opens, not the statuses screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // 101 matches Permissions.STORAGE_PERMISSION_REQUEST_CODE. A granted result for that code
        // is expected to open the statuses screen.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WhatsAppStatus.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensTheExitDialogWithTheMakersLinksRateAndExit() {
        grantNotificationAccess();
        MainActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.adView).getRootView().findViewWithTag("streetlens").performClick();
        assertEquals("market://details?id=com.trackyapps.street_lens", shadowOf(activity).getNextStartedActivity().getData().toString());

        assertEquals(activity.getString(R.string.rate_app), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.talmera.whatsdeleted",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(settings().getAppRated());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogButtons() {
        grantNotificationAccess();
        MainActivity activity = start();
        // Browse mode: its neutral button only closes the dialog.
        click(activity, "download");
        AlertDialog browse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ok), browse.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        clickButton(browse, AlertDialog.BUTTON_NEUTRAL);
        // In browse mode the neutral button closes the dialog and leaves the activity running.
        assertFalse(activity.isFinishing());

        // Once rated, browse mode offers the website.
        Settings settings = settings();
        // Rated is saved through a new Settings object, and the next download dialog picks it up,
        // labelling its positive button visit_our_website.
        settings.setAppRated(true);
        settings.SaveSettings();
        click(activity, "download");
        AlertDialog rated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.visit_our_website), rated.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Exit mode: the neutral button finishes.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Exit mode keeps rate_app on its positive button even after rating was saved, and its
        // neutral button finishes the activity.
        assertEquals(activity.getString(R.string.rate_app), exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickButton(exit, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromTheHistoryPromptsForARatingWithMoreThanTenRecords() {
        grantNotificationAccess();
        storeNumbered(10, 1000);
        MainActivity activity = start();
        click(activity, "list_view");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        storeNumbered(1, 1000);
        click(activity, "list_view");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_heading), shadowOf(rate).getTitle().toString());
        clickButton(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talmera.whatsdeleted", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(settings().getAppRated());
    }

    @Test
    public void firstResumeBuildsTheAppsListWithOnlyWhatsAppEnabled() throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), calling Initialize again each round
        // because the list is filled after start returns. Expected result: only the one default
        // package is read, the app's own package is excluded, a default package that is not
        // installed still gets a row, and the enabled list ends up holding just that one package.
        grantNotificationAccess();
        install("com.whatsapp", "WhatsApp");
        install("org.example.chat", "Example Chat");

        start();

        AppsDatabase db = new AppsDatabase();
        for (int wait = 0; wait < 100 && db.getSize() == 0; wait++) {
            Thread.sleep(50);
            db.Initialize(app());
        }
        List<String> packages = new ArrayList<>();
        for (AppsData row : db.getAllData()) {
            packages.add(row.packageName);
            assertEquals(row.packageName, row.packageName.equals("com.whatsapp"), row.read);
        }
        assertTrue(packages.contains("org.example.chat"));
        assertTrue(packages.contains("org.telegram.messenger"));
        assertFalse(packages.contains(app().getPackageName()));
        assertEquals(List.of("com.whatsapp"), settings().getEnabledAppsList());
    }
}
