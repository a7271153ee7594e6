/*
 * Shows the stored message history for one user of one app, named by the "user" and "app" intent
 * extras, in a RecyclerView with a date spinner. onCreate finishes when either extra is missing.
 * onResume rebuilds the list through HistoryItem.getItems and registers a local broadcast
 * receiver; onPause unregisters it and saves the first visible position for the next resume.
 * Tapping a message row opens a dialog to delete, copy or favourite that message, heading rows
 * render as dark labels, and the menu's delete action removes the whole user. Any component can
 * call sendBroadcast to make an open instance reload its items.
 */
package com.talmera.whatsdeleted;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmera.whatsdeleted.appslist.AppsListViewActivity;
import com.talmera.whatsdeleted.notification.NotificationDatabase;

import java.util.ArrayList;

public class UserHistoryActivityRecycled extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Action shared by sendBroadcast and the receiver's IntentFilter, so only refresh requests
     * from this app reach the receiver.
     */
    public static final String RECEIVE_JSON = "com.talmera.whatsdeleted.RECEIVE_JSON";
    /**
     * HistoryItem entries for both message and heading rows; the current adapter holds the same
     * list object, so in-place changes show after a notify.
     */
    private ArrayList mListItem = new ArrayList();
    private Context mContext = null;
    private RecyclerListAdapter listAdapter = null;
    private RecyclerView listview;
    private Spinner mFilterSpinner = null;
    private Spinner mDateSpinner = null;
    private String mAppsSpinnerArray[];
    private String mDateSpinnerArray[];
    /**
     * Passed to every HistoryItem query; nothing in this class assigns it, so it stays 0 while its
     * spinner is hidden.
     */
    private int mFilterSpinnerIndex = 0;
    private int mDateSpinnerIndex = 0;
    /**
     * First visible row saved in onPause and scrolled back to in InitializeViews; -1 means nothing
     * has been saved yet.
     */
    private int mListViewSelection = -1;
    private Intent mIntentToLaunchMap = null;
    private int mCountLeftAfterInterstitial = 0;
    private String mUserName = null;
    private String mAppName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_list_view);
        utils.AddAdView(this);

        mContext = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUserName = bundle.getString("user");
            mAppName = bundle.getString("app");
        }
        // Both values key every query and the user delete, so the screen closes rather than run
        // them with null.
        if (mUserName == null || mAppName == null) {
            finish();
        } else {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                TextView tvNoteHeader = new TextView(this);
                tvNoteHeader.setText(getResources().getString(R.string.message_from) + mUserName);
                tvNoteHeader.setTextColor(Color.WHITE);
                // DISPLAY_SHOW_CUSTOM alone hides the normal title and shows the TextView header;
                // the up arrow is then switched on separately.
                ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                ab.setCustomView(tvNoteHeader);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow just finishes, returning to whichever screen started this one.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage(getResources().getString(R.string.delete_user))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // A separate database instance is loaded, the user and app pair is
                                // removed, and the result is saved; the screen then closes, since
                                // it only shows that user.
                                NotificationDatabase db = new NotificationDatabase();
                                db.Initialize(UserHistoryActivityRecycled.this, false, false);
                                db.deleteUser(mUserName, mAppName);
                                db.SaveSettings();

                                Toast.makeText(UserHistoryActivityRecycled.this, getResources().getString(R.string.user_messages_deleted_toast), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void InitializeViews(int listSelection)
    {
        // Rebuilds the whole screen: the list is cleared, refilled by getItems, and wrapped in a
        // new adapter, so each resume shows current storage.
        listview = (RecyclerView)findViewById(R.id.recyclerView);
        mListItem.clear();
        mListItem = HistoryItem.getItems(this, mFilterSpinnerIndex, mDateSpinnerIndex, mListItem, mAppName, mUserName);
        listAdapter = new RecyclerListAdapter(this, R.id.recyclerView, mListItem);
        listview.setHasFixedSize(true);
        listview.setLayoutManager(new LinearLayoutManager(this));
        listview.setAdapter(listAdapter);

        // Hides the prompt to open the apps list on this screen.
        findViewById(R.id.go_to_app_list_layout).setVisibility(View.GONE);

        if((mListItem != null) && (mListItem.size() > 0)) {
            // Only a positive, in-range position is scrolled to; 0 and -1 already show the top,
            // and a saved 5 is skipped when only 3 items remain.
            if((listSelection > 0) && (listSelection < mListItem.size()))
                listview.scrollToPosition(listSelection);
        }

        // InitializeSpinnerData fills the date spinner and installs its listener;
        // updateSpinnerData(true) then rebuilds the same dates adapter again.
        InitializeSpinnerData();
        updateSpinnerData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        InitializeViews(mListViewSelection);
        if(mListItem != null) {
            InitializeBroadCastReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the receiver is gone, so refresh broadcasts are missed, but the next
        // onResume reloads from storage anyway.
        UninitializeBroadCastReceiver();
        mListViewSelection = ((LinearLayoutManager) listview.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private void InitializeSpinnerData()
    {
        mDateSpinner = (Spinner) findViewById(R.id.date_spinner);
        // A null dates array leaves whatever adapter the spinner already has.
        mDateSpinnerArray = HistoryItem.getDatesArray(this, mFilterSpinnerIndex, mDateSpinnerIndex, mAppName, mUserName);
        if(mDateSpinnerArray != null) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mDateSpinnerArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mDateSpinner.setAdapter(spinnerAdapter);
        }
        mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A callback for the position already shown, such as the one after a new adapter
                // is set, is ignored, so the list is not reloaded for no change.
                if(mDateSpinnerIndex != position)
                {
                    mDateSpinnerIndex = position;
                    mListItem = HistoryItem.getItems(mContext, mFilterSpinnerIndex, position, mListItem, mAppName, mUserName);
                    updateSpinnerData(false);

                    // create the adapter from the array list
                    listAdapter = new RecyclerListAdapter(mContext, R.id.recyclerView, mListItem);
                    listview.setAdapter(listAdapter);
                    listAdapter.notifyDataSetChanged();
                    mDateSpinner.setSelection(mDateSpinnerIndex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {

            }
        });

        mFilterSpinner = (Spinner) findViewById(R.id.filters_spinner);
        // The filter spinner keeps its layout space but is hidden, which is why
        // mFilterSpinnerIndex stays 0.
        mFilterSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * With bReset false this only looks up the spinner again; with true it rebuilds the dates
     * adapter from the current indices.
     */
    private void updateSpinnerData(boolean bReset)
    {
        mDateSpinner = (Spinner) findViewById(R.id.date_spinner);
        if(bReset) {
            mDateSpinnerArray = HistoryItem.getDatesArray(this, mFilterSpinnerIndex, mDateSpinnerIndex, mAppName, mUserName);
            if(mDateSpinnerArray != null) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mDateSpinnerArray);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mDateSpinner.setAdapter(spinnerAdapter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads with filter and date index 0 rather than the current spinner indices, then
        // rebinds the spinner and list.
        mListItem = HistoryItem.getItems(this, 0, 0, mListItem, mAppName, mUserName);
        // create the adapter from the array list
        listAdapter = new RecyclerListAdapter(this, R.id.recyclerView, mListItem);
        listview.setAdapter(listAdapter);

        InitializeSpinnerData();
        updateSpinnerData(false);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a dialog from message_options_menu; each button first dismisses the dialog and then
     * acts on the one given item.
     */
    private void ShowOptions(final HistoryItem listItem)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View layout = inflater.inflate(R.layout.message_options_menu, null);

        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(layout).show();

        layout.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Removed from storage first, then from the shown list with remove(Object), and
                // the adapter is told to redraw.
                listItem.DeleteItemFromSettings(mContext);
                mListItem.remove(listItem);
                listAdapter.notifyDataSetChanged();
            }
        });

        // Viewing all messages from this sender is hidden because this screen already shows only
        // that sender.
        layout.findViewById(R.id.view_all_from_user).setVisibility(View.GONE);
        layout.findViewById(R.id.copy_text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Clipboard text is the sender name, a newline, then the message text.
                String text = listItem.GetName() + "\n" + listItem.GetText();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(UserHistoryActivityRecycled.this, "Message copied", Toast.LENGTH_LONG).show();
            }
        });
        Button btnMakeFav = layout.findViewById(R.id.add_fav_button);
        // The button label and star icon show the favourite state as it is when the dialog opens.
        if(listItem.GetFav()) {
            btnMakeFav.setText("Remove favorite");
            ((ImageView)layout.findViewById(R.id.add_rem_fav_icon)).setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            btnMakeFav.setText("Add favorite");
            ((ImageView)layout.findViewById(R.id.add_rem_fav_icon)).setImageResource(android.R.drawable.btn_star_big_off);
        }
        layout.findViewById(R.id.add_fav_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The toggle is followed by a rebind so the row's favourite background updates.
                listItem.ToggleFavorite(UserHistoryActivityRecycled.this);
                listAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View v)
    {

    }

    /**
     * ArrayAdapter version of the row binding, reusing convertView. Any exception, including
     * NameNotFoundException from getApplicationIcon, lands in the catch and leaves the row bound
     * only up to that point.
     */
    private class ListAdapter extends ArrayAdapter
    {
        private ArrayList mList = null;
        private Context mContext = null;

        public ListAdapter(Context context, int resourceId, ArrayList itemList)
        {
            super(context, resourceId, itemList);
            mList = itemList;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View listItemView = convertView;
            try
            {
                final HistoryItem listItem;
                if (listItemView == null)
                {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listItemView = inflater.inflate(R.layout.messages_list_view_layout, parent, false);
                }

                listItem = (HistoryItem) mList.get(position);
                // A null item leaves the view as it was; message and heading rows take separate
                // branches.
                if (listItem != null && !listItem.IsHeading())
                {
                    listItemView.findViewById(R.id.name_number_layout).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.call_icon_view).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.app_pic).setVisibility(View.VISIBLE);
                    // Reset first because a reused view may still hold a heading's dark
                    // background.
                    listItemView.setBackgroundColor(Color.WHITE);
                    TextView tv = (TextView)listItemView.findViewById(R.id.tv_time);
                    tv.setText(listItem.GetTime());

                    TextView tvNote = (TextView)listItemView.findViewById(R.id.tv_note);
                    tvNote.setText(listItem.GetText());
                    // Messages flagged deleted are shown in red, all others in black.
                    if (listItem.isDeleted()) {
                        tvNote.setTextColor(Color.RED);
                    } else {
                        tvNote.setTextColor(Color.BLACK);
                    }

                    tv = (TextView) listItemView.findViewById(R.id.tv_sender);
                    tv.setText(listItem.GetName());

                    final ImageView iv = (ImageView) listItemView.findViewById(R.id.app_pic);
                    iv.setVisibility(View.VISIBLE);
                    PackageManager packageManager = getPackageManager();
                    Drawable drawable = packageManager.getApplicationIcon(listItem.GetAppPackageName());
                    if(drawable != null) {
                        iv.setImageDrawable(drawable);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                utils.OpenApp(UserHistoryActivityRecycled.this, listItem.GetAppPackageName());
                            }
                        });
                    } else {
                        iv.setOnClickListener(null);
                    }
                    if(listItem.GetFav()) {
                        listItemView.setBackgroundColor(0xffcce3eb);
                    } else {
                        listItemView.setBackgroundColor(Color.WHITE);
                    }
                    listItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowOptions(listItem);
                        }
                    });
                } else if (listItem != null && listItem.IsHeading())
                {
                    listItemView.findViewById(R.id.name_number_layout).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.call_icon_view).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.app_pic).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.tv_time).setVisibility(View.GONE);

                    listItemView.setBackgroundColor(0xff323236);
                    TextView tv = (TextView)listItemView.findViewById(R.id.tv_note);
                    tv.setText(listItem.GetTime());
                    tv.setTextColor(Color.WHITE);
                }
            }
            catch (Exception e)
            {

            }

            return listItemView;
        }
    }

    /**
     * The adapter the activity uses: it inflates messages_list_view_layout once per holder and
     * rebinds every visible or field in onBindViewHolder, because holders are recycled between
     * message and heading rows.
     */
    class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> {

        private ArrayList mList = null;
        private Context mContext = null;

        /**
         * resourceId is not kept; the row layout is fixed in onCreateViewHolder.
         */
        public RecyclerListAdapter(Context context, int resourceId, ArrayList itemList)
        {
            mList = itemList;
            mContext = context;
        }

        @Override
        public RecyclerListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.messages_list_view_layout, parent, false);
            return new RecyclerListAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerListAdapter.ViewHolder viewHolder, int position) {

            View listItemView = viewHolder.mItemView;
            try {
                // A null item binds nothing; a failed cast or view lookup ends in the empty catch
                // below.
                final HistoryItem listItem = (HistoryItem) mList.get(position);
                if (listItem != null && !listItem.IsHeading()) {
                    listItemView.findViewById(R.id.name_number_layout).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.call_icon_view).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
                    listItemView.findViewById(R.id.app_pic).setVisibility(View.VISIBLE);
                    // Message rows restore the bordered drawable because a heading bound earlier
                    // replaced it with a solid color.
                    listItemView.findViewById(R.id.primary_action_view).setBackgroundResource(R.drawable.customborderforlistview);
                    listItemView.setBackgroundColor(Color.WHITE);
                    TextView tv = listItemView.findViewById(R.id.tv_time);
                    tv.setText(listItem.GetTime());

                    TextView tvNote = listItemView.findViewById(R.id.tv_note);
                    tvNote.setText(listItem.GetText());
                    if (listItem.isDeleted()) {
                        tvNote.setTextColor(Color.RED);
                    } else {
                        tvNote.setTextColor(Color.BLACK);
                    }

                    tv = listItemView.findViewById(R.id.tv_sender);
                    tv.setText(listItem.GetName());

                    final ImageView iv = listItemView.findViewById(R.id.app_pic);
                    iv.setVisibility(View.VISIBLE);
                    PackageManager packageManager = getPackageManager();
                    // An uninstalled package throws NameNotFoundException here. The icon then stays
                    // null, and the rest of the row is still bound.
                    Drawable drawable = null;
                    try { drawable = packageManager.getApplicationIcon(listItem.GetAppPackageName()); } catch (PackageManager.NameNotFoundException e) { }
                    if(drawable != null) {
                        iv.setImageDrawable(drawable);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                utils.OpenApp(UserHistoryActivityRecycled.this, listItem.GetAppPackageName());
                            }
                        });
                    } else {
                        // Cleared so a recycled row does not keep the previous app's icon and
                        // click handler.
                        iv.setImageDrawable(null);
                        iv.setOnClickListener(null);
                    }
                    // Favourite messages get a separate background color, set after the white
                    // reset above.
                    if(listItem.GetFav()) {
                        listItemView.setBackgroundColor(0xffcce3eb);
                    } else {
                        listItemView.setBackgroundColor(Color.WHITE);
                    }
                    listItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowOptions(listItem);
                        }
                    });
                } else if (listItem != null && listItem.IsHeading()) {
                    listItemView.findViewById(R.id.name_number_layout).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.call_icon_view).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.app_pic).setVisibility(View.GONE);
                    listItemView.findViewById(R.id.tv_time).setVisibility(View.GONE);
                    TextView tv;

                    // Both the inner view and the row root get the heading color, covering the
                    // border drawable message rows use.
                    listItemView.findViewById(R.id.primary_action_view).setBackgroundColor(0xff323236);
                    listItemView.setBackgroundColor(0xff323236);
                    tv = listItemView.findViewById(R.id.tv_note);
                    tv.setText(listItem.GetTime());
                    tv.setTextColor(Color.WHITE);
                    // A recycled message row must not keep that message's options on a heading.
                    listItemView.setOnClickListener(null);
                }
            } catch (Exception e)
            {

            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Holds only the root view; child views are looked up with findViewById on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public View mItemView = null;

            public ViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
            }

        }
    }

    /**
     * Registers on the local manager for RECEIVE_JSON; called from onResume and paired with
     * UninitializeBroadCastReceiver in onPause.
     */
    private void InitializeBroadCastReceiver() {
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_JSON);
        bManager.registerReceiver(bReceiver, intentFilter);
    }
    private void UninitializeBroadCastReceiver() {
        // Skips the unregister when onResume did not register, and nulling the field stops a
        // second call from unregistering twice.
        if(bManager != null) {
            bManager.unregisterReceiver(bReceiver);
            bManager = null;
        }
    }

    /**
     * Non-null exactly while the receiver is registered.
     */
    LocalBroadcastManager bManager = null;

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {
                try {
                    // The broadcast acts only as a signal; the reload below uses the current
                    // spinner indices, not the extra.
                    intent.getStringExtra("json");
                    mListItem.clear();
                    mListItem = HistoryItem.getItems(mContext, mFilterSpinnerIndex, mDateSpinnerIndex, mListItem, mAppName, mUserName);
                    // listview is set in InitializeViews; the check keeps notifyDataSetChanged
                    // from running before the list exists.
                    if(listview != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        }
    };
    /**
     * Any component can call this to make an open history screen reload; the broadcast stays
     * inside this app's process.
     */
    public static void sendBroadcast(Context context) {
        Intent intent = new Intent(RECEIVE_JSON);
        intent.putExtra("json", "refresh");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Click handler named from the layout; only a view tagged "gotoapplist" acts, opening the apps
     * list screen.
     */
    public void buttonClick(View view) {
        if(view == null) {
            return;
        }
        if(view.getTag().equals("gotoapplist")) {
            startActivity(new Intent(this, AppsListViewActivity.class));
        }
    }


}
