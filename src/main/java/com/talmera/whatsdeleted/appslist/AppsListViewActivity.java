/*
 * Shows every stored app in a list with its label, its icon and a checkbox for its read flag. Each
 * resume reloads the items from AppsDatabase through AppsListItem.getItems and binds them to a
 * fresh adapter. Toggling a checkbox updates both the stored read flag and the enabled list kept
 * by Settings. The action bar offers back navigation and a help dialog.
 */
package com.talmera.whatsdeleted.appslist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talmera.whatsdeleted.R;
import com.talmera.whatsdeleted.Settings;
import com.talmera.whatsdeleted.utils;

import java.util.ArrayList;

public class AppsListViewActivity extends AppCompatActivity {

    /**
     * Raw list of AppsListItem objects shared with the adapter; getItems refills it in place.
     */
    private ArrayList mListItem = new ArrayList();
    private ListView listview;
    private ListAdapter listAdapter = null;
    /**
     * Selected row saved in onPause and restored by the next InitializeViews.
     */
    private int mListViewSelection = ListView.INVALID_POSITION;

    private class ListAdapter extends ArrayAdapter {
        private ArrayList mList;
        private Context mContext;

        public ListAdapter(Context context, int viewResourceId, ArrayList objects) {
            super(context, viewResourceId, objects);
            this.mList = objects;
            mContext = context;
        }

        /**
         * Reuses convertView when given and inflates the row layout otherwise; any exception while
         * binding is swallowed and the view is returned as it stands.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                final AppsListItem item = (AppsListItem) mList.get(position);
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.apps_list_view_layout, null);
                }

                if (item != null) {
                    TextView tv = (TextView) view.findViewById(R.id.tv_appname);
                    tv.setText(item.GetAppName());

                    final CheckBox cb = (CheckBox) view.findViewById(R.id.read_notification);
                    // The listener is removed before setChecked, so that setting the state of a
                    // recycled row does not fire the previous row's listener and write to its old
                    // item.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(item.getRead());
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton cb, boolean is_checked) {
                            // Writes the flag to the database first; the Settings enabled list is
                            // then updated separately.
                            item.SetRead(is_checked, mContext);
                            listview.invalidate();
                            Settings settings = new Settings();
                            settings.Initialize(mContext);
                            String pkgName = item.GetAppPackageName();
                            // Checking adds the package only if Settings lacks it, which avoids a
                            // duplicate; unchecking always removes it.
                            if(is_checked == true && !settings.isAppInList(pkgName)) {
                                // add app to enabled apps list
                                settings.addEnabledApp(pkgName);
                                settings.SaveSettings();
                            } else if(is_checked == false) {
                                // remove app from enabled apps list
                                settings.removeEnabledApp(item.GetAppPackageName());
                                settings.SaveSettings();
                            }
                        }
                    });

                    final ImageView iv = (ImageView) view.findViewById(R.id.app_pic);
                    iv.setVisibility(View.VISIBLE);
                    Drawable drawable = null;
                    try {
                        // getApplicationIcon throws for a package that is not installed, which
                        // leaves drawable null.
                        drawable = getPackageManager().getApplicationIcon(item.GetAppPackageName());
                    } catch (Exception ex) {
                        // package may not be installed
                    }
                    if(drawable != null) {
                        iv.setImageDrawable(drawable);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                utils.OpenApp(AppsListViewActivity.this, item.GetAppPackageName());
                            }
                        });
                    }
                    else // hide the image view and set on click listener to null
                    {
                        // Clearing the listener matters for recycled rows, which may still carry
                        // the previous item's open-app listener.
                        iv.setOnClickListener(null);
                        iv.setVisibility(View.INVISIBLE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

            } catch (Exception ex) {
            }
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apps_view);

        utils.AddAdView(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            // The up arrow enabled in onCreate closes the activity.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_help:
                ShowAppListHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void ShowAppListHelp()
    {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(getResources().getString(R.string.app_list_help))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void InitializeViews(int select_pos) {
        listview = (ListView) findViewById(R.id.list_view);
        // getItems clears the list as well and returns the same list object, which is then handed
        // to the new adapter.
        mListItem.clear();

        mListItem = AppsListItem.getItems(this, mListItem);

        listAdapter = new ListAdapter(this, R.id.list_view, mListItem);
        listview.setAdapter(listAdapter);

        // Only positions 1 to size-1 are restored; 0 is already the top, and INVALID_POSITION or a
        // stale index past the end is ignored.
        if (select_pos > 0 && select_pos < mListItem.size()) {
            listview.setSelection(select_pos);
        }
    }

    /**
     * Runs on the first show as well, so the list is built here rather than in onCreate.
     */
    public void onResume() {
        super.onResume();
        // Reload the list
        InitializeViews(mListViewSelection);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read before the next onResume rebuilds the adapter.
        mListViewSelection = listview.getSelectedItemPosition();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds the items and the adapter after any returning activity, whatever the request or
        // result code.
        mListItem = AppsListItem.getItems(this, mListItem);
        listAdapter = new ListAdapter(this, R.id.list_view, mListItem);
        listview.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
}
