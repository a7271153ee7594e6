/*
 * Shows two grids of media thumbnails: status media, and the files in the ChatsRecovered folder
 * under getExternalFilesDir. On Android 10 (Q) and later the status media come from a document
 * tree the user picks, and on older versions from fixed external-storage paths. onCreate waits for
 * the first layout pass to learn the grid width, then hands off to
 * checkPermissionAndLoadWhatsAppStatus or straight to ReadWhatsAppStatusImages, which passes each
 * folder to one of the two DisplayImagesIteratively methods. Those add one thumbnail every 100 ms
 * through a Handler chain, parking a chain in mStoppedStatusLoads while mIsActivityAlive is false
 * so that onResume can restart it. Tapping a thumbnail opens FullScreenImageActivity, and its
 * return rebuilds the downloads grid; Back shows a preloaded interstitial when one is ready, and
 * the screen finishes once that ad closes.
 */
package com.talmera.whatsdeleted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WhatsAppStatus extends AppCompatActivity {

    /**
     * Request code for the full-screen viewer; onActivityResult rebuilds the downloads grid for it
     * whatever result code comes back.
     */
    private static final int ACTIVITY_FULLSCREEN_IMAGE_VIDEO_VIEW_RESULT_CODE = 100;
    /**
     * Request code for the folder picker; only a RESULT_OK reply with a non-null tree URI is
     * stored and read.
     */
    private static final int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 101;

    /**
     * Measured grid width in pixels, set once on the first layout pass. Each thumbnail is mWidth/3
     * square, so a width of 1080 gives 360 by 360 cells. It stays 0 until that pass, which is why
     * loading waits for it.
     */
    private int mWidth = 0;
    private Context mContext = null;
    /**
     * True from onCreate or onResume until onStop or onDestroy; every thumbnail tick checks it
     * before touching views.
     */
    private boolean mIsActivityAlive = false;
    /**
     * Status-grid ticks that found the activity stopped. onResume starts them again.
     */
    private final List<Runnable> mStoppedStatusLoads = new ArrayList<>();
    /**
     * The loaded interstitial, or null before loading succeeds, after loading fails, or once the
     * ad has been shown; onBackPressed uses it to choose between showing the ad and finishing.
     */
    private InterstitialAd mInterstitial = null;
    /**
     * Kept for the ad callbacks, which finish the activity through it.
     */
    private Activity mActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mContext = this;
        mIsActivityAlive = true;
        setContentView(R.layout.whatsapp_status);

        // Starts the banner ad request for this layout's adView; the helper returns quietly if the
        // layout has none.
        utils.AddAdView(this);

        final GridLayout layout = (GridLayout) findViewById(R.id.grid_layout_for_statuses);
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        // The grid has no width until it is laid out, so loading waits for the first global
        // layout. The listener removes itself at once so that later layouts do not reload the
        // grids.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mWidth = layout.getMeasuredWidth();

                // Loading runs 100 ms after that first layout pass. From Q on, the status folder
                // is read through a user-granted document tree; older versions read the file paths
                // directly.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // notice if the width and height of the GridLayout are set
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            checkPermissionAndLoadWhatsAppStatus();
                        }
                        else {
                            ReadWhatsAppStatusImages(false, null);
                        }
                    }
                }, 100);
            }
        });

        // The interstitial is requested up front so that it may already be loaded by the time Back
        // is pressed.
        LoadInterstitialAd();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the thumbnail chains: the next tick of each chain finds the flag false and parks
        // itself or drops out instead of adding a view.
        mIsActivityAlive = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mIsActivityAlive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityAlive = true;
        // Each parked tick is posted again with the usual 100 ms delay and carries on from its own
        // counter. The list is cleared so that each tick is resumed once; a tick that finds the
        // activity stopped again simply parks itself again.
        for (Runnable load : mStoppedStatusLoads) {
            new Handler().postDelayed(load, 100);
        }
        mStoppedStatusLoads.clear();
    }

    /**
     * On Q and later, reads from the saved tree URI when one exists; otherwise it shows an
     * explanation dialog and, after OK, launches the system folder picker. On older versions it
     * does nothing.
     */
    void checkPermissionAndLoadWhatsAppStatus(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings settings = new Settings();
            settings.Initialize(this);
            String savedUri = settings.getSavedUri();
            // An empty saved string means no tree has been granted and stored yet, so the user
            // must pick one.
            if (savedUri.isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage(getResources().getString(R.string.use_this_folder_help))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();

                                StorageVolume v;
                                StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                                v = sm.getPrimaryStorageVolume();
                                // The primary volume's open-tree intent can carry an initial URI
                                // at the volume root, and the code reuses it to start the picker
                                // deeper inside.
                                Intent intent = v.createOpenDocumentTreeIntent();

                                Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                                if (uri != null) {
                                    String uriString = uri.toString();
                                    String statusUri = "%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
                                    // The root URI is turned into its document form and a fixed
                                    // encoded folder path is appended, so that the picker opens at
                                    // that folder. If the intent has no initial URI, the picker is
                                    // never launched.
                                    uriString = uriString.replace("/root/", "/document/");
                                    uriString += statusUri;
                                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uriString));

                                    startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
                                }
                            }
                        });
                alertDialogBuilder.show();
            }
            else {
                // A previously granted tree is read directly; onActivityResult made that grant
                // persistable before saving it.
                Uri uri = Uri.parse(savedUri);
                ReadWhatsAppStatusImages(true, uri);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The Up arrow closes the screen, and the help item shows the same dialog that appears
            // when both grids load nothing.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_help:
                ShowStatusHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a single-button dialog with the status help text; ReadWhatsAppStatusImages also calls
     * it when its total count is 0.
     */
    private void ShowStatusHelp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(getResources().getString(R.string.status_help))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Fills a grid from a document tree. It lists the children once, clears the grid and returns
     * the child count straight away, while thumbnails are added later, one per 100 ms tick. The
     * count includes subfolders and non-media files, so a tree holding only such entries still
     * counts as non-empty.
     */
    private int DisplayImagesIterativelyForUri(final DocumentFile directory, int layout_id){
        final DocumentFile[] imageList = directory.listFiles();

        final GridLayout gridLayout = (GridLayout) findViewById(layout_id);
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(3);
        // Rows come from the full list: 7 entries give 7/3+1 = 3 rows.
        gridLayout.setRowCount(imageList.length/3 + 1);

        if (imageList.length == 0) {
            return 0;
        }

        final int countImagesToread = imageList.length;

        // The Handler is bound to the looper of the thread that calls this method, which here is
        // the main thread, so every view is created on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // Index of the next entry. It lives in the runnable so that a tick parked and later
            // resumed continues where it stopped.
            int countImagesRead = 0;
            @Override
            public void run() {
                // A tick that finds the activity stopped or destroyed returns without
                // rescheduling, and onResume carries the chain on.
                if (!mIsActivityAlive){
                    // A parked tick keeps its index, so no entry is shown twice or skipped when
                    // onResume posts it again.
                    mStoppedStatusLoads.add(this);
                    return;
                }
                try {
                    // Subfolders are skipped but still count as read.
                    if (imageList[countImagesRead].isDirectory()){
                        countImagesRead++;
                    }
                    else {
                        String location = imageList[countImagesRead].getName().toLowerCase();
                        // The match tests substrings of the lowercased name, so a name like
                        // a.jpg.tmp passes, while an entry with no matching name adds no view.
                        if (location.contains(".jpg") || location.contains(".jpeg") || location.contains(".png") || location.contains(".gif") || location.contains(".bmp") || location.contains(".mp4")) {
                            ImageView image = new ImageView(mContext);
                            if (location.contains(".mp4") == true) {
                                // Videos get a frame taken by createThumbnail, which returns null
                                // on failure and leaves the image blank.
                                image.setImageBitmap(createThumbnail(mActivity, imageList[countImagesRead].getUri()));
                                image.setAdjustViewBounds(true);
                            } else {
                                image.setImageURI(imageList[countImagesRead].getUri());
                            }
                            // The tag carries the URI string to the click listener, which sends it
                            // to the viewer as the path extra.
                            image.setTag(imageList[countImagesRead].getUri().toString());

                            // Added padding for the status images.
                            image.setPadding(10, 10, 10, 10);

                            image.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(WhatsAppStatus.this, FullScreenImageActivity.class);
                                    intent.putExtra("path", (String) v.getTag());
                                    intent.putExtra("isDownloaded", false);
                                    intent.putExtra("isuri", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
                                    startActivityForResult(intent, ACTIVITY_FULLSCREEN_IMAGE_VIDEO_VIEW_RESULT_CODE);
                                }
                            });
                            GridLayout.LayoutParams param = new GridLayout.LayoutParams();

                            param.width = mWidth / 3;
                            param.height = mWidth / 3;

                            gridLayout.addView(image, param);
                        }

                        countImagesRead++;
                    }
                }
                catch (Exception e) {
                    // A failure on one entry is logged, and that entry is skipped so the chain
                    // goes on to the next.
                    e.printStackTrace();
                    countImagesRead++;
                }

                // The chain ends after the last entry: 5 entries take 5 ticks, the last about half
                // a second after scheduling.
                if (countImagesRead < countImagesToread) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);

        return imageList.length;
    }


    /**
     * Returns 0 when the directory is missing or cannot be listed, because listFiles gives null.
     * Otherwise it returns the count of media entries listed.
     */
    private int DisplayImagesIterativelyForPath(String path, int layout_id, final boolean isDownloaded) {
        // Like the tree version, this returns the count as soon as the chain is scheduled, before
        // any thumbnail is shown. isDownloaded sets the viewer flag and decides whether a stopped
        // tick is parked or dropped.
        File directory = new File(path);

        // Only media files are listed, so a folder holding just a ".nomedia" marker counts as empty.
        final File[] result = directory.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|mp4).*"));

        if (result == null)
            return 0;

        final GridLayout gridLayout = (GridLayout) findViewById(layout_id);
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(3);
        // Rows come from the filtered list: 4 media files give 4/3+1 = 2 rows.
        gridLayout.setRowCount(result.length/3 + 1);



        if (result.length == 0){
            return 0;
        }

        final int countImagesToread = result.length;

        // Each call makes its own Handler and chain. The downloads grid is cleared at the start of
        // each call, so a reload replaces the old views, though a chain from an earlier call can
        // still add to the same grid.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int imgCount = 0;
            @Override
            public void run() {
                if (!mIsActivityAlive){
                    // The downloads grid is loaded again on return from the viewer
                    if (!isDownloaded)
                        mStoppedStatusLoads.add(this);
                    return;
                }
                try {
                    // Entries already passed the name filter, so the checks below mostly repeat
                    // it; a directory whose name matches is still skipped here.
                    File imagePath = result[imgCount];
                    if (imagePath.isDirectory()) {
                        imgCount++;
                    }
                    else {
                        String location = imagePath.getName().toLowerCase();
                        if (location.contains(".jpg") || location.contains(".jpeg") || location.contains(".png") || location.contains(".gif") || location.contains(".bmp") || location.contains(".mp4")) {
                            final String absPath = imagePath.getAbsolutePath();
                            ImageView image = new ImageView(mContext);
                            if (location.contains(".mp4") == true) {
                                // Local videos use the platform's micro-size video thumbnail from
                                // the file path, which is null when no frame can be made.
                                image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(absPath, MediaStore.Video.Thumbnails.MICRO_KIND));
                                image.setAdjustViewBounds(true);
                            } else {
                                image.setImageURI(Uri.fromFile(new File(absPath)));
                            }
                            // The absolute file path is the tag and reaches the viewer as the path
                            // extra.
                            image.setTag(absPath);

                            // Added padding for the status images.
                            image.setPadding(10, 10, 10, 10);

                            image.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(WhatsAppStatus.this, FullScreenImageActivity.class);
                                    intent.putExtra("path", (String) v.getTag());
                                    // isDownloaded tells the viewer which grid the file came from;
                                    // the downloads grid is rebuilt when the viewer returns.
                                    intent.putExtra("isDownloaded", isDownloaded);
                                    intent.putExtra("isuri", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
                                    startActivityForResult(intent, ACTIVITY_FULLSCREEN_IMAGE_VIDEO_VIEW_RESULT_CODE);
                                }
                            });
                            GridLayout.LayoutParams param = new GridLayout.LayoutParams();

                            param.width = mWidth / 3;
                            param.height = mWidth / 3;

                            gridLayout.addView(image, param);
                        }
                        imgCount++;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    imgCount++;
                }

                // The counter stops the chain once every listed file has been tried, whether it
                // was shown, skipped or failed.
                if (imgCount < countImagesToread) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);

        return result.length;
    }

    /**
     * Fills both grids and adds up what was found. Without a grant it tries the older status path
     * and, only if that gives 0, the Android/media path; with a grant it lists the tree instead.
     * The downloads folder is read in both cases, and the help dialog appears only when the total
     * is 0.
     */
    private void ReadWhatsAppStatusImages(boolean alreadyGranted, Uri savedUri) {
        int count = 0;
        if (!alreadyGranted) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
            count += DisplayImagesIterativelyForPath(path, R.id.grid_layout_for_statuses, false);

            // If the first folder is missing or holds no media it gives 0, and the second path is
            // tried; if it gives 4, the second path is skipped.
            if (count == 0) {
                count += DisplayImagesIterativelyForPath(Environment.getExternalStorageDirectory() + File.separator + "Android/media/com.whatsapp/WhatsApp/Media/.Statuses", R.id.grid_layout_for_statuses, false);
            }
        }
        else {
            DocumentFile chosenDir = DocumentFile.fromTreeUri(this, savedUri);
            count += DisplayImagesIterativelyForUri(chosenDir, R.id.grid_layout_for_statuses);
        }

        count += DisplayImagesIterativelyForPath(getExternalFilesDir(null) + "/ChatsRecovered/", R.id.grid_layout_for_downloads, true);

        if (count == 0) {
            ShowStatusHelp();
        }
    }

    /**
     * Grabs the sync frame closest to 1000 microseconds into the video and returns null if opening
     * or decoding fails. The retriever is released whenever it was created, and a failing release
     * is ignored.
     */
    public static Bitmap createThumbnail(Activity context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaMetadataRetriever != null) {
            try {
                mediaMetadataRetriever.release();
            }
            catch (Exception e){

            }
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent resultData) {
        try {
            super.onActivityResult(requestCode, resultCode, resultData);
            if (requestCode == ACTIVITY_FULLSCREEN_IMAGE_VIDEO_VIEW_RESULT_CODE) {
                // The downloads grid is rebuilt 100 ms after the viewer returns, whatever result
                // it sent, so the grid matches the folder's current contents.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        DisplayImagesIterativelyForPath(getExternalFilesDir(null) + "/ChatsRecovered/", R.id.grid_layout_for_downloads, true);
                    }
                }, 100);
            }
            else if (requestCode == REQUEST_ACTION_OPEN_DOCUMENT_TREE){
                if (resultCode == RESULT_OK){
                    Toast.makeText(getApplicationContext(), "Granted Permission", Toast.LENGTH_SHORT).show();
                    if (resultData != null){
                        Uri treeUri = resultData.getData();
                        if (treeUri != null){
                            // Only read access is made persistable, which is enough to list and
                            // show the files; the persisted grant lets later launches reuse the
                            // saved URI without asking again.
                            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                            // Storing the tree URI string makes
                            // checkPermissionAndLoadWhatsAppStatus skip the picker dialog on later
                            // launches.
                            Settings settings = new Settings();
                            settings.Initialize(this);
                            settings.setSavedUri(treeUri.toString());
                            settings.SaveSettings();

                            ReadWhatsAppStatusImages(true, treeUri);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Requests one interstitial. On success it is kept in mInterstitial with callbacks that finish
     * the activity when the ad is dismissed or fails to show, so leaving through the ad still
     * closes the screen.
     */
    private void LoadInterstitialAd(){
        try {
            AdRequest adrequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                    this,
                    getResources().getString(R.string.admob_help_fullscreen_key),
                    adrequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitial = interstitialAd;
                            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent(){
                                    mActivity.finish();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    mActivity.finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mInterstitial = null;
                                }
                            });

                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // With no ad, onBackPressed simply finishes.
                            mInterstitial = null;
                        }
                    });
        }
        catch (Exception e){
        }
    }

    @Override
    public void onBackPressed() {
        // Showing the ad leaves finish() to the dismissal or failure callback set up in
        // LoadInterstitialAd.
        if (mInterstitial != null) {
            mInterstitial.show(this);
        }
        else {
            finish();
        }
    }

}
