/*
 * Checks the status browser WhatsAppStatus and the FullScreenImageActivity viewer against real
 * files in Robolectric's external storage. The files are served by the
 * ExternalStorageDocumentsProvider that setUp registers. setUp also adds a mounted primary volume
 * and creates the statuses folder and the saved-files folder, which tests fill with small JPEGs or
 * byte stubs. Folder access is granted in one of two ways: by answering the folder picker, or by
 * writing the tree URI into Settings before the screen opens. NATIVE graphics mode makes Bitmap
 * really encode and decode, so a broken file behaves differently from a valid JPEG.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.GridLayout;

import com.android.externalstorage.ExternalStorageDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusesTest {
    /**
     * A document id made of the volume name "primary:" plus the path below the volume root. It
     * names the same folder as mStatuses.
     */
    private static final String STATUSES_DOCUMENT = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    private File mStatuses;
    private File mSaved;

    @Before
    public void setUp() throws Exception {
        // Registering the provider and adding a mounted primary volume lets URIs under "primary:"
        // resolve to files below the external storage directory.
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        mStatuses = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        mSaved = new File(app().getExternalFilesDir(null), "ChatsRecovered");
        // mkdirs returns false if a folder already exists, so setUp fails unless both folders are
        // created fresh.
        assertTrue(mStatuses.mkdirs() && mSaved.mkdirs());
    }

    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 ARGB bitmap compressed as JPEG at quality 90 gives a small file that decodes
            // as a valid image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void idle() {
        // Advances the main looper clock two seconds, so delayed tasks queued by the screens also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static GridLayout grid(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static Uri statusesTree() {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, STATUSES_DOCUMENT);
    }

    @Test
    public void statusesFolderIsAskedForOnceThenShownInAGridWithTheSavedFiles() throws Exception {
        writeImage(new File(mStatuses, "a.jpg"));
        Files.write(new File(mStatuses, "b.mp4").toPath(), new byte[]{0});
        // a.jpg and b.mp4 count as statuses but .nomedia is not shown, so the statuses grid gets 2
        // children. The one saved image fills the downloads grid.
        Files.write(new File(mStatuses, ".nomedia").toPath(), new byte[0]);
        writeImage(new File(mSaved, "image.jpeg"));

        WhatsAppStatus activity = Robolectric.buildActivity(WhatsAppStatus.class).setup().get();
        idle();
        // On a first visit without a grant, a help dialog asks for the folder. Its positive button
        // opens the document-tree picker, whose initial URI is the document URI of the statuses
        // folder, not a tree URI.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.use_this_folder_help), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, STATUSES_DOCUMENT),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // Returning the tree URI as the picker result grants the folder, and the grid then loads
        // from it in 3 columns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(statusesTree()));
        idle();
        assertEquals(2, grid(activity, R.id.grid_layout_for_statuses).getChildCount());
        assertEquals(3, grid(activity, R.id.grid_layout_for_statuses).getColumnCount());
        assertEquals(1, grid(activity, R.id.grid_layout_for_downloads).getChildCount());

        // The grant is remembered: the next visit shows the statuses without asking.
        ShadowAlertDialog.reset();
        WhatsAppStatus again = Robolectric.buildActivity(WhatsAppStatus.class).setup().get();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GridLayout statuses = grid(again, R.id.grid_layout_for_statuses);
        assertEquals(2, statuses.getChildCount());
        // A status opens the viewer with a content URI and isDownloaded false, while a saved file
        // opens it with its absolute path and isDownloaded true.
        statuses.getChildAt(0).performClick();
        Intent viewer = shadowOf(again).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("path").startsWith("content://" + ExternalStorageDocumentsProvider.AUTHORITY));
        assertFalse(viewer.getBooleanExtra("isDownloaded", true));

        grid(again, R.id.grid_layout_for_downloads).getChildAt(0).performClick();
        viewer = shadowOf(again).getNextStartedActivity();
        assertEquals(new File(mSaved, "image.jpeg").getAbsolutePath(), viewer.getStringExtra("path"));
        assertTrue(viewer.getBooleanExtra("isDownloaded", false));
    }

    @Test
    public void belowApi29TheTwoKnownStatusPathsAreRead() throws Exception {
        writeImage(new File(mStatuses, "a.jpg"));
        File olderPath = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        // The older path holds only .nomedia.
        assertTrue(olderPath.mkdirs() && new File(olderPath, ".nomedia").createNewFile());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only while the screen is built and idled briefly. The finally
        // block restores it so the rest of this test and later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        WhatsAppStatus activity;
        try {
            activity = Robolectric.buildActivity(WhatsAppStatus.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        idle();
        // The older path holds no media, so the Android/media one is read; no folder is asked for.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, grid(activity, R.id.grid_layout_for_statuses).getChildCount());
        // Below API 29 a status tile's tag is the file's absolute path, not a content URI.
        assertEquals(new File(mStatuses, "a.jpg").getAbsolutePath(), grid(activity, R.id.grid_layout_for_statuses).getChildAt(0).getTag());
    }

    private static void grantStatusesTree() {
        // Writing the tree URI into Settings before a screen opens stands in for answering the
        // picker, so no folder dialog appears.
        Settings settings = new Settings();
        settings.Initialize(app());
        settings.setSavedUri(statusesTree().toString());
        settings.SaveSettings();
    }

    @Test
    public void statusesGridCarriesOnAfterTheScreenStopsAndResumes() throws Exception {
        for (int i = 0; i < 4; i++) {
            writeImage(new File(mStatuses, i + ".jpg"));
        }
        grantStatusesTree();
        ActivityController<WhatsAppStatus> controller = Robolectric.buildActivity(WhatsAppStatus.class).setup();
        // 250 ms after setup, fewer than 4 of the statuses are shown, so the grid fills over time.
        // After pausing, stopping, restarting and resuming it reaches 4, which shows loading
        // carries on across the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        GridLayout statuses = grid(controller.get(), R.id.grid_layout_for_statuses);
        assertTrue(statuses.getChildCount() < 4);

        controller.pause().stop();
        idle();
        controller.restart().resume();
        idle();
        assertEquals(4, statuses.getChildCount());
    }

    @Test
    public void emptyFoldersShowTheHelp() {
        // With access granted but both folders empty, the screen shows the status help dialog.
        grantStatusesTree();

        WhatsAppStatus activity = Robolectric.buildActivity(WhatsAppStatus.class).setup().get();
        idle();

        assertEquals(activity.getString(R.string.status_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static FullScreenImageActivity view(String path, boolean isDownloaded) {
        Intent intent = new Intent(app(), FullScreenImageActivity.class)
                .putExtra("path", path).putExtra("isDownloaded", isDownloaded).putExtra("isuri", true);
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test
    public void viewerSavesAStatusUnderAFreeNameAndSharesIt() throws Exception {
        File status = new File(mStatuses, "a.jpg");
        writeImage(status);
        writeImage(new File(mSaved, "image.jpeg"));
        // A document URI for a.jpg, built under the granted tree.
        String uri = DocumentsContract.buildDocumentUriUsingTree(statusesTree(), STATUSES_DOCUMENT + "/a.jpg").toString();

        FullScreenImageActivity activity = view(uri, false);
        // For a status that is not yet saved, download is visible, delete is hidden and the video
        // view is hidden for a JPEG.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_image_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_image_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_video).getVisibility());
        // image.jpeg already exists, so the downloaded copy takes the next free name, image1.jpeg,
        // with identical bytes.
        click(activity, "download");
        assertArrayEquals(Files.readAllBytes(status.toPath()), Files.readAllBytes(new File(mSaved, "image1.jpeg").toPath()));

        click(activity, "share");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
    }

    @Test
    public void viewerSharesAVideoAndLeavesAnUndecodableImageUnshared() throws Exception {
        File video = new File(mSaved, "video.mp4");
        // A one-byte .mp4 is treated as video by its name. The image view is hidden, and sharing
        // sends type video/mp4 with the path parsed as the stream URI.
        Files.write(video.toPath(), new byte[]{0});
        FullScreenImageActivity videoView = view(video.getAbsolutePath(), true);
        assertEquals(View.GONE, videoView.findViewById(R.id.fullscreen_image).getVisibility());
        click(videoView, "share");
        Intent share = shadowOf(videoView).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.parse(video.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        File broken = new File(mSaved, "broken.jpg");
        // Three bytes do not decode as an image, so sharing starts no activity.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        FullScreenImageActivity brokenView = view(broken.getAbsolutePath(), true);
        click(brokenView, "share");
        assertNull(shadowOf(brokenView).getNextStartedActivity());
    }

    @Test
    public void viewerDeletesASavedFileAfterConfirmation() throws Exception {
        File saved = new File(mSaved, "image.jpeg");
        writeImage(saved);
        FullScreenImageActivity activity = view(saved.getAbsolutePath(), true);
        // An already saved file shows no download button.
        assertEquals(View.GONE, activity.findViewById(R.id.download_image_button).getVisibility());

        // Delete asks for confirmation first: the negative button leaves the file, and the
        // positive button removes it and finishes the viewer.
        click(activity, "delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(saved.exists());

        click(activity, "delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved.exists());
        assertTrue(activity.isFinishing());
    }
}
