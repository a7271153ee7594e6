/*
 * Drives the app-list screen and AppsDatabase's list building under Robolectric, and checks the
 * per-package read flag against the enabled list kept by Settings. Each test installs fake
 * packages through Fixtures, then acts on the screen or calls the database directly. Afterwards it
 * builds new Settings and AppsDatabase objects and calls Initialize on them, so the assertions
 * read what was saved rather than an object the screen still holds. List rows are built on demand
 * from the adapter, so each lookup works on a newly made row view.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.text.SpannedString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talmera.whatsdeleted.appslist.AppsData;
import com.talmera.whatsdeleted.appslist.AppsDatabase;
import com.talmera.whatsdeleted.appslist.AppsListViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {

    /**
     * Returns a new Settings that has gone through Initialize on each call, so every check goes
     * through loading again instead of reusing an earlier object.
     */
    private static Settings settings() {
        Settings settings = new Settings();
        settings.Initialize(app());
        return settings;
    }

    /**
     * Loads a new AppsDatabase and scans every stored row for the package. If none matches it
     * throws an AssertionError instead of returning null, so a missing row fails with the package
     * name in the message.
     */
    private static AppsData storedRow(String packageName) {
        AppsDatabase db = new AppsDatabase();
        db.Initialize(app());
        for (AppsData row : db.getAllData()) {
            if (row.packageName.equals(packageName)) {
                return row;
            }
        }
        throw new AssertionError(packageName + " not stored");
    }

    /** The row that the list's adapter makes for the app with this label. */
    private static View row(ListView list, String label) {
        // Passes a null convert view for each position, so every call inflates a new row. The
        // first row whose app-name text equals the label wins, so with duplicate labels the lower
        // position is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_appname)).getText().toString().equals(label)) {
                return row;
            }
        }
        throw new AssertionError(label + " not shown");
    }

    @Test
    public void tickingAnAppReadsItsNotificationsAndItsIconOpensIt() {
        // Both packages are installed, but only the second gets a launcher activity, so only its
        // icon has an activity to start.
        install("com.whatsapp", "WhatsApp");
        install("org.example.chat", "Example Chat");
        // The component alone is not enough: the launch-intent lookup matches activities by a MAIN
        // action with a LAUNCHER category, so both the activity and this filter are registered.
        ComponentName launcher = new ComponentName("org.example.chat", "org.example.chat.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        AppsListViewActivity activity = Robolectric.buildActivity(AppsListViewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        // A package that is not enabled by default starts unticked. Ticking it is expected to set
        // read on its stored row and to add it to the enabled list.
        CheckBox example = row(list, "Example Chat").findViewById(R.id.read_notification);
        assertFalse(example.isChecked());
        example.performClick();
        assertTrue(storedRow("org.example.chat").read);
        assertTrue(settings().isAppInList("org.example.chat"));

        // This row is ticked with no set-up here, so the test expects that package to be enabled
        // by default. Unticking must clear it from both stores.
        CheckBox whatsApp = row(list, "WhatsApp").findViewById(R.id.read_notification);
        assertTrue(whatsApp.isChecked());
        whatsApp.performClick();
        assertFalse(storedRow("com.whatsapp").read);
        assertFalse(settings().isAppInList("com.whatsapp"));

        // row() rebuilds the row after the clicks, and the icon click must start exactly the
        // launcher component registered above.
        row(list, "Example Chat").findViewById(R.id.app_pic).performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());

        // The help menu item is expected to open an alert whose message is the app_list_help
        // string.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(activity.getString(R.string.app_list_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void appListLeavesOutSystemAppsAndKeepsSettingsOnlyPackagesSorted() {
        // Three exclusion cases are covered: FLAG_SYSTEM, FLAG_UPDATED_SYSTEM_APP, and a package
        // name starting com.android. The SpannedString label checks that a label which is not a
        // String is still listed by its text.
        install("org.example.chat", "Example Chat");
        install("org.example.system", "System Tool", ApplicationInfo.FLAG_SYSTEM);
        install("org.example.updated", "Updated Tool", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.android.example", "Android Tool");
        install("org.example.styled", new SpannedString("Styled Chat"));
        Settings settings = settings();
        // The three enabled packages are: one installed, one default package that is not
        // installed, and one that is neither. All three are expected to be marked read, and the
        // uninstalled one is labelled by its package name.
        settings.addEnabledApp("org.example.chat");
        settings.addEnabledApp("com.viber.voip");
        settings.addEnabledApp("org.example.gone");
        settings.SaveSettings();

        AppsDatabase db = new AppsDatabase();
        db.Initialize(app());
        db.InitializeAppList(app(), false);

        List<String> labels = new ArrayList<>();
        for (AppsData row : db.getAllData()) {
            labels.add(row.appName);
            // Each row's read flag must equal membership in the three enabled packages; the
            // package name is the failure message.
            assertEquals(row.packageName, List.of("org.example.chat", "com.viber.voip", "org.example.gone").contains(row.packageName), row.read);
        }
        assertFalse(labels.contains("System Tool") || labels.contains("Updated Tool") || labels.contains("Android Tool"));
        assertTrue(labels.contains("org.example.gone") && labels.contains("Styled Chat"));
        // Sorting a copy with String.compareTo and comparing it to the original shows that the
        // stored order is already ascending and case-sensitive. For example "Example Chat" <
        // "Styled Chat" < "org.example.gone", because upper-case letters sort before lower-case
        // ones.
        List<String> sorted = new ArrayList<>(labels);
        sorted.sort(String::compareTo);
        assertEquals(sorted, labels);
        // Only installed apps and default messengers stay in the enabled list.
        assertEquals(List.of("org.example.chat", "com.viber.voip"), settings().getEnabledAppsList());
    }

    @Test
    public void enabledListKeepsEachPackageOnceAndSurvivesASave() {
        // Duplicate, empty and null adds, plus removing a package that was never listed, should
        // leave only the two distinct non-empty packages, in the order they were added, after a
        // save and reload.
        Settings settings = settings();
        settings.addEnabledApp("com.whatsapp");
        settings.addEnabledApp("com.whatsapp");
        settings.addEnabledApp("");
        settings.addEnabledApp(null);
        settings.addEnabledApp("org.telegram.messenger");
        settings.addEnabledApp("com.viber.voip");
        settings.removeEnabledApp("org.telegram.messenger");
        settings.removeEnabledApp("not.listed");
        settings.SaveSettings();

        assertEquals(List.of("com.whatsapp", "com.viber.voip"), settings().getEnabledAppsList());
        // Lookup is case-sensitive: the upper-case spelling of an enabled package is not found.
        assertFalse(settings().isAppInList("COM.WHATSAPP"));
    }
}
