/*
 * Shows one saved image or video full screen, taken from the "path" extra, and offers download,
 * share or delete. The "isDownloaded" extra decides whether download or delete is offered. The
 * path is read as a content URI unless "isuri" is false, in which case it is a file path. A path
 * containing ".mp4" anywhere, in any case, is treated as a video. buttonClick dispatches on the
 * view tag: download copies the source into a ChatsRecovered folder under the app's external files
 * directory, share sends the shown bitmap or the video URI, and delete removes the file after a
 * confirmation dialog.
 */
package com.talmera.whatsdeleted;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FullScreenImageActivity extends AppCompatActivity {
    /**
     * Either a content URI string or a file path, depending on mIsUri.
     */
    private String mPath = null;
    /**
     * Defaults to true when the "isuri" extra is absent.
     */
    private boolean mIsUri = false;
    private Bitmap mBitmap = null;
    private boolean mIsImage = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_image_view);
        utils.AddAdView(this);
        mPath = getIntent().getStringExtra("path");
        // Without a path there is nothing to show, so the activity closes before touching any
        // view.
        if (mPath == null || mPath.length() == 0) {
            finish();
            return;
        }
        boolean isDownloaded = getIntent().getBooleanExtra("isDownloaded", false);
        mIsUri = getIntent().getBooleanExtra("isuri", true);
        // Items not yet downloaded get a download button, and items already downloaded get a
        // delete button; the two are never shown together.
        if (!isDownloaded) {
            findViewById(R.id.download_image_button).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_image_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_image_button).setVisibility(View.GONE);
            findViewById(R.id.delete_image_button).setVisibility(View.VISIBLE);
        }
        // The check matches ".mp4" anywhere in the path, so "Clip.MP4" counts as a video and any
        // other name as an image.
        if (mPath.toLowerCase().contains(".mp4")) {
            mIsImage = false;
            DisplayVideo(mPath);
            findViewById(R.id.fullscreen_image).setVisibility(View.GONE);
        } else {
            mIsImage = true;
            DisplayImage(mPath);
            findViewById(R.id.fullscreen_video).setVisibility(View.GONE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }


    private void DisplayImage(String file) {
        ImageView image = (ImageView) findViewById(R.id.fullscreen_image);

        if (mIsUri) {
            image.setImageURI(Uri.parse(file));
        } else {
            image.setImageURI(Uri.fromFile(new File(file)));
        }
        // The shown image is what share sends. A file that can't be decoded shows nothing and
        // leaves mBitmap null.
        if (image.getDrawable() instanceof BitmapDrawable)
            mBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();


    }

    /**
     * Parses the path as a URI whether or not mIsUri is set, and starts playback at once with a
     * media controller attached.
     */
    private void DisplayVideo(String path) {
        VideoView videoView = (VideoView) findViewById(R.id.fullscreen_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(path));
        videoView.start();
    }

    /**
     * mkdir creates only the last folder level. A failure here is ignored, and the copy that
     * follows then fails and is logged.
     */
    private void CheckAndCreateDirectory() {
        try {
            File file = new File(getExternalFilesDir(null) + "/ChatsRecovered");
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
        }
    }


    public void buttonClick(View v) {

        Object buttonId = v.getTag();
        if (buttonId.equals("download")) {

            try {
                CheckAndCreateDirectory();
                String fileName = "image";
                String fileExtension = ".jpeg";
                if (!mIsImage) {
                    fileName = "video";
                    fileExtension = ".mp4";
                }
                File src = new File(mPath);
                String newFileName = getExternalFilesDir(null) + "/ChatsRecovered/" + fileName + fileExtension;
                File dst = new File(newFileName);
                // Appends a counter until the name is free. For example, if image.jpeg and
                // image1.jpeg exist, the copy becomes image2.jpeg.
                int index = 0;
                // Pick the first name not yet taken
                while (dst.exists()) {
                    ++index;
                    newFileName = getExternalFilesDir(null) + "/ChatsRecovered/" + fileName + index + fileExtension;
                    dst = new File(newFileName);
                }
                FileChannel inChannel = null;
                ParcelFileDescriptor parcelFileDescriptor = null;

                // A content URI is read through a file descriptor from the ContentResolver; the
                // ParcelFileDescriptor is kept so it can be closed afterwards.
                if (mIsUri) {
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(mPath), "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    inChannel = new FileInputStream(fileDescriptor).getChannel();
                } else {
                    inChannel = new FileInputStream(src).getChannel();
                }
                FileChannel outChannel = new FileOutputStream(dst).getChannel();
                try {
                    if (null != outChannel && null != inChannel)
                        outChannel.transferFrom(inChannel, 0, inChannel.size());
                } finally {
                    // Closed also when the transfer throws
                    if (inChannel != null) {
                        inChannel.close();
                    }
                    if (outChannel != null) {
                        outChannel.close();
                    }
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                }
                // The success toast is reached only when no step above threw.
                Toast.makeText(this, "Downloaded Successfully", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Any failure, such as an unreadable source or a missing folder, is only logged,
                // and the user sees no toast.
                Log.e("FullScreenActivity", " e is " + e.getMessage());
            }
        } else if (buttonId.equals("share")) {
            if (mIsImage) {
                // If the image could not be decoded into a bitmap, share does nothing.
                if (mBitmap == null)
                    return;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                // Saves the bitmap into the media store and shares the returned URI string.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "Title", null);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                startActivity(Intent.createChooser(share, "Select"));
            } else {

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/mp4");

                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Video");

                // Videos are shared by passing the stored path string itself as the stream URI.
                share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(mPath));
                startActivity(Intent.createChooser(share, ""));

            }
        } else if (buttonId.equals("delete")) {

            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(getResources().getString(R.string.delete_image))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Deletes mPath as a file path. The toast appears only when delete
                            // reports success, and the activity closes either way.
                            File file = new File(mPath);
                            if (file.exists()) {
                                boolean result = file.delete();
                                if (result)
                                    Toast.makeText(FullScreenImageActivity.this, getResources().getString(R.string.image_deleted_toast), Toast.LENGTH_LONG).show();
                            }
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
