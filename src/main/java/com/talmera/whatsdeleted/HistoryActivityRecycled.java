/*
 * Lists captured message history in a RecyclerView, filtered by two spinners: an app filter loaded
 * from HistoryItem.getAppsArray and a date spinner whose entries are loaded for the current
 * filter. Every reload goes through HistoryItem.getItems with the two stored spinner indices.
 * onResume rebuilds the list and spinners and registers a local broadcast receiver. onPause
 * unregisters the receiver and saves the scroll position for the next resume. Any component can
 * call sendBroadcast to make an open history screen reload. Tapping a message row opens a dialog
 * to delete, copy or favorite the message, or to show all messages from its sender; heading rows
 * only show the item's time text.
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
import android.view.MenuInflater;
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

import java.util.ArrayList;

public class HistoryActivityRecycled extends AppCompatActivity implements View.OnClickListener
{	
	/**
	 * Action shared by sendBroadcast and the receiver's filter. Both must use this same string for
	 * a refresh to arrive.
	 */
	public static final String RECEIVE_JSON = "com.talmera.whatsdeleted.RECEIVE_JSON";
	
	private RecyclerView listview;
	/**
	 * Holds the rows currently shown, both message rows and heading rows. It is replaced by each
	 * getItems call and shared with the adapter passed into it.
	 */
	private ArrayList mListItem = new ArrayList();		
	private Context mContext=null;	
	private RecyclerListAdapter  listAdapter = null;
	private String[] mAppsSpinnerArray;	
	private String[] mDateSpinnerArray;	
	private Spinner mFilterSpinner = null;
	private Spinner mDateSpinner = null;	
	/**
	 * Last position selected in the app filter spinner, passed to every getItems and getDatesArray
	 * call. 0 is the starting filter.
	 */
	private int mFilterSpinnerIndex = 0;		
	private int mDateSpinnerIndex = 0;			
	/**
	 * First visible row saved in onPause and restored in onResume. -1 means nothing has been saved
	 * yet, so no scroll happens.
	 */
	private int mListViewSelection=-1;
	
	@Override
	public void onClick(View v)
	{		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_list_view);

		utils.AddAdView(this);
        
		mContext = this;

		ActionBar ab = getSupportActionBar();     
		if(ab != null)
		{
			ab.setHomeButtonEnabled(true);    			
			ab.setDisplayHomeAsUpEnabled(true);							
		}						
	}
	
	
	/**
	 * Runs on every resume rather than in onCreate, so the list reflects items stored while the
	 * screen was hidden. The list is built first and the spinners after, because the date entries
	 * depend on the current filter index.
	 */
	private void InitializeViews(int listViewPosition)
	{			
		listview = (RecyclerView)findViewById(R.id.recyclerView);
		
		mListItem.clear();

		mListItem = HistoryItem.getItems(this, mFilterSpinnerIndex, mDateSpinnerIndex, mListItem, null, null);
		
		listAdapter = new RecyclerListAdapter(this, R.id.recyclerView, mListItem);

		listview.setHasFixedSize(true);
		listview.setLayoutManager(new LinearLayoutManager(this));
		listview.setAdapter(listAdapter);

		// The empty-state text is only made visible here. A later reload that brings items hides it.
		if(mListItem != null && mListItem.size() == 0)
			((TextView)findViewById(R.id.no_recordings_yet_text)).setVisibility(View.VISIBLE);	

		// The saved position is restored only for lists longer than 5 rows and positions inside
		// the list. For example, with 20 rows a saved 7 scrolls to row 7, while a saved 0 or 25
		// leaves the list at the top.
		if(mListItem != null && mListItem.size() > 5 && listViewPosition > 0 &&
			listViewPosition < mListItem.size())
			listview.scrollToPosition(listViewPosition);	

		// With more than 50 rows the link to the app list is hidden.
		if(mListItem != null && mListItem.size() > 50)		
			findViewById(R.id.go_to_app_list_layout).setVisibility(View.GONE);				

		InitializeSpinnerData();
		
		updateSpinnerData(true);
	}
	

	@Override
	public void onResume()
	{	
		super.onResume();
		
		// Restores the scroll position captured by the previous onPause.
		InitializeViews(mListViewSelection);			
		
		// The receiver is registered only when a list exists, so a refresh broadcast always has a
		// list to reload into.
		if(mListItem != null)
			InitializeBroadCastReceiver();
	}
	
	@Override
    public void onPause() 
	{
		super.onPause();
		
		// Unregistering here stops refreshes while the screen is hidden. onResume registers the
		// receiver again.
		UninitializeBroadCastReceiver();

		// listview is always set at this point, because onResume runs InitializeViews before any
		// pause.
		mListViewSelection = ((LinearLayoutManager) listview.getLayoutManager()).findFirstVisibleItemPosition();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// After onPause has run, bManager is already null, so this call does nothing.
		UninitializeBroadCastReceiver();		
	}
	
	@Override
    public void onDestroy() 
	{
		super.onDestroy();

		utils.DestroyAdView(this);		
	}
	
	
	/**
	 * Builds both spinners and attaches their listeners. Each listener reloads the list with the
	 * other spinner's stored index and gives the adapter the new list.
	 */
	private void InitializeSpinnerData()
	{
		mDateSpinner = (Spinner) findViewById(R.id.date_spinner);
		
		mDateSpinnerArray = HistoryItem.getDatesArray(this, mFilterSpinnerIndex, mDateSpinnerIndex, null, null);

		if(mDateSpinnerArray != null) 
        {
	        ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(
	        		mContext,
	        		android.R.layout.simple_spinner_item,
	        		mDateSpinnerArray);
	        
	        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        mDateSpinner.setAdapter(dateAdapter);
        }		
		
		mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
		   	@Override
		   	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		   	{
		   		// The index check skips callbacks that report the index already in use, such as
		   		// the one a spinner fires for its initial selection. This avoids a needless
		   		// reload.
		   		if(mDateSpinnerIndex != position)
		   		{
		   			mDateSpinnerIndex = position;
	   	        
			        mListItem = HistoryItem.getItems(mContext, mFilterSpinnerIndex, position, mListItem, null, null);
			        HideEmptyTextWhenListed();
					
					// A date change keeps the existing date entries, since the date list depends
					// only on the filter.
					updateSpinnerData(false);
					
					listAdapter = new RecyclerListAdapter(mContext, R.id.recyclerView, mListItem);

					listview.setAdapter(listAdapter);
					
					listAdapter.notifyDataSetChanged();
					
					mDateSpinner.setSelection(mDateSpinnerIndex);
		   		}			

		   	}
		   	
		   	@Override
		   	public void onNothingSelected(AdapterView<?> parent) {
		   	}
        });		
		
		mFilterSpinner = (Spinner) findViewById(R.id.filters_spinner);
		
		mAppsSpinnerArray = HistoryItem.getAppsArray(this);

		if(mAppsSpinnerArray != null) 
        {
	        ArrayAdapter<String> appsAdapter = new ArrayAdapter<>(
	        		mContext,
	        		android.R.layout.simple_spinner_item,
	        		mAppsSpinnerArray);
	        
	        appsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        mFilterSpinner.setAdapter(appsAdapter);
        }		
		
		mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
		   	@Override
		   	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		   	{
		   		// Same guard as the date spinner: only a real change of filter reloads the list.
		   		if(mFilterSpinnerIndex != position)
		   		{
			   		mFilterSpinnerIndex = position;			   		
			        mListItem = HistoryItem.getItems(mContext, position, mDateSpinnerIndex, mListItem, null, null);					
			        HideEmptyTextWhenListed();
					// A new filter can have different dates, so the date spinner is rebuilt with
					// true.
					updateSpinnerData(true);
					
					listAdapter = new RecyclerListAdapter(mContext, R.id.recyclerView, mListItem);

					listview.setAdapter(listAdapter);
					
					listAdapter.notifyDataSetChanged();
					
					// Reselects the chosen entry after the list swap so the spinner shows the
					// index just stored.
					mFilterSpinner.setSelection(mFilterSpinnerIndex);
		   		}			   			   	
		   	}
		   	
		   	@Override
		   	public void onNothingSelected(AdapterView<?> parent) {
		   	}
        });				
		
	}
	
	/**
	 * Hides the empty-state text once a reloaded list has items.
	 */
	private void HideEmptyTextWhenListed()
	{
		if(mListItem != null && mListItem.size() > 0)
			findViewById(R.id.no_recordings_yet_text).setVisibility(View.GONE);
	}

	/**
	 * Passing true reloads the date entries for the current filter and date indices. Passing false
	 * only looks up the spinner view again.
	 */
	private void updateSpinnerData(boolean update_dates)
	{
		mDateSpinner = (Spinner) findViewById(R.id.date_spinner);

		if(update_dates)
		{
			mDateSpinnerArray = HistoryItem.getDatesArray(this, mFilterSpinnerIndex, mDateSpinnerIndex, null, null);

			if(mDateSpinnerArray != null)
			{
				ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(
						mContext,
						android.R.layout.simple_spinner_item,
						mDateSpinnerArray);

				dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				mDateSpinner.setAdapter(dateAdapter);
			}
		}
	}
	
	/**
	 * Returning from a started activity reloads the list with filter and date index 0, then
	 * rebuilds both spinners from their stored indices.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
        mListItem = HistoryItem.getItems(this, 0, 0, mListItem, null, null);
        
		listAdapter = new RecyclerListAdapter(this, R.id.recyclerView, mListItem);

		listview.setAdapter(listAdapter);

		InitializeSpinnerData();
		
		updateSpinnerData(false);

		listAdapter.notifyDataSetChanged();
	}	
	
    /**
     * Builds a dialog from message_options_menu with one handler per button. Each handler
     * dismisses the dialog first, then acts on the tapped item.
     */
    private void ShowOptions(final HistoryItem listItem)
    {
    	View messageOptionsView = LayoutInflater.from(mContext).inflate(R.layout.message_options_menu, null);
        
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(messageOptionsView).show();
        
        messageOptionsView.findViewById(R.id.delete_button).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();

						// Deletes from storage first, then drops the row from the shown list, so
						// the row disappears without a full reload.
						listItem.DeleteItemFromSettings(mContext);

						mListItem.remove(listItem);

						listAdapter.notifyDataSetChanged();
					}
				});


		messageOptionsView.findViewById(R.id.view_all_from_user_button).setOnClickListener(
				new View.OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();

						// Opens the per-user history, passing the item's app name and sender name
						// as the "app" and "user" extras.
						Intent toUserHistoryIntent = new Intent(mContext, UserHistoryActivityRecycled.class);
						toUserHistoryIntent.putExtra("app",listItem.GetAppName() );
						toUserHistoryIntent.putExtra("user",listItem.GetName() );
						startActivity(toUserHistoryIntent);
						
					}
        			
        		});
        
        messageOptionsView.findViewById(R.id.copy_text_button).setOnClickListener(
        		new View.OnClickListener() 
        		{

					@Override
					public void onClick(View v) 
					{						
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();
						
						// The copied text is the sender name, a newline, and the message text.
						String text = listItem.GetName()+"\n"+listItem.GetText();						
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", text);
						clipboard.setPrimaryClip(clip);

						Toast.makeText(HistoryActivityRecycled.this, "Message copied", Toast.LENGTH_LONG).show();						
					}
        			
        		});
        
        Button add_rem_fav_button = (Button)messageOptionsView.findViewById(R.id.add_fav_button);
        
        // The button label and star icon reflect the item's current favorite state. The click
        // handler below flips that state.
        if(listItem.GetFav() == true)
        {
        	add_rem_fav_button.setText("Remove favorite");        	
        	((ImageView)messageOptionsView.findViewById(R.id.add_rem_fav_icon)).setImageResource(android.R.drawable.btn_star_big_on);
        }
        else
        {
        	add_rem_fav_button.setText("Add favorite");        	
        	((ImageView)messageOptionsView.findViewById(R.id.add_rem_fav_icon)).setImageResource(android.R.drawable.btn_star_big_off);
        }

        messageOptionsView.findViewById(R.id.add_fav_button).setOnClickListener(
        		new View.OnClickListener() 
        		{
					
					@Override
					public void onClick(View v) 
					{
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();
						
						// notifyDataSetChanged rebinds the rows, so the row background switches
						// between the favorite color and white.
						listItem.ToggleFavorite(HistoryActivityRecycled.this);

						listAdapter.notifyDataSetChanged();
					}
        			
        		});
        
    }
	    
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.status, menu);
		return true;
	}
	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{			
		    case android.R.id.home:
		    	finish();
		        return true;		    
			case R.id.action_help:
				ShowHelp();
				return true;
			default:
				return super.onOptionsItemSelected(item);			    
		}
	}	
	
	
	private void ShowHelp()
    {     
      	new AlertDialog.Builder(this,R.style.MyAlertDialogStyle) 
    	.setMessage( getResources().getString(R.string.chat_message_help) ) 
    	.setPositiveButton( getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
    		{
		    	@Override
		    	public void onClick(DialogInterface dialog, int whichButton)
		        {
		    		dialog.dismiss();
		        }
		    }) 	    	
    		.show();
    }
	
	/**
	 * Dispatches on the view's tag. Only "gotoapplist" is handled, and it opens the app list
	 * screen.
	 */
	public void buttonClick(View v)
	{
		if(v == null)
			return;

		if(v.getTag().equals("gotoapplist"))
			startActivity(new Intent(this, AppsListViewActivity.class));
	}
    
    
	//-----------------------------------------
	// Recycler View List Adapter Class
	//-----------------------------------------

	class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder>
	{
		/**
		 * The list given at construction. Row count and binding both read it.
		 */
		private ArrayList mList;
		private Context mContext;

		public RecyclerListAdapter(Context context, int dummy, ArrayList list)
		{
			mList = list;
			mContext = context;
		}


        public class ViewHolder extends RecyclerView.ViewHolder
		{

			public View mItemView = null;

            public ViewHolder(View itemView)
            {
                super(itemView);

				mItemView = itemView;
            }
        }



		@Override
		public RecyclerListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// attachToRoot is false because RecyclerView adds the row view itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_list_view_layout, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerListAdapter.ViewHolder holder, int position)
       	{
			// Every row uses one layout, so a recycled view may last have shown either kind of
			// row. Each branch below sets the visibility of every part it depends on.
			View v = holder.mItemView;

	  		try
	  		{
			  	final HistoryItem listItem = (HistoryItem)mList.get(position);
			  	
			  	// A null item matches neither branch, and the row keeps its previous content.
			  	if(listItem != null && listItem.IsHeading() == false)
			  	{		
			  		v.findViewById(R.id.name_number_layout).setVisibility(View.VISIBLE);
			  		v.findViewById(R.id.call_icon_view).setVisibility(View.VISIBLE);
			  		v.findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
			  		v.findViewById(R.id.app_pic).setVisibility(View.VISIBLE);
		  			
		  			v.findViewById(R.id.primary_action_view).setBackgroundResource( R.drawable.customborderforlistview );

			  		// Reset before the favorite check further down sets the final background.
			  		v.setBackgroundColor( Color.WHITE );

					((TextView)v.findViewById(R.id.tv_time)).setText(listItem.GetTime());

					TextView messageTextView=((TextView)v.findViewById(R.id.tv_note)); 

			        messageTextView.setText(listItem.GetText());

					// Deleted messages are shown in red
					if(listItem.isDeleted() == true)
						messageTextView.setTextColor(Color.RED);
			        else
			        	messageTextView.setTextColor(Color.BLACK);
			        
			        ((TextView)v.findViewById(R.id.tv_sender)).setText(listItem.GetName());

				    ImageView app_icon = (ImageView)v.findViewById(R.id.app_pic);

				    app_icon.setVisibility(View.VISIBLE);

				    // getApplicationIcon throws when the package is not installed. The icon then
				    // stays null, and the rest of the row is still bound.
				    Drawable icon = null;
				    try { icon = getPackageManager().getApplicationIcon(listItem.GetAppPackageName()); } catch(PackageManager.NameNotFoundException e) { }

				  	if(icon != null)
					{
						app_icon.setImageDrawable(icon);
						app_icon.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// The tap on the icon opens the source app by its package name and
								// is handled apart from the row's own tap.
								utils.OpenApp(HistoryActivityRecycled.this, listItem.GetAppPackageName());
							}
						});
					}
				  	else
					{
						// Clearing the image and listener stops a recycled row from showing
						// another app's icon or opening another app.
						app_icon.setImageDrawable(null);
						app_icon.setOnClickListener(null);
					}

				    if(listItem.GetFav())
				    {				    
				    	// Favorite rows get a fixed opaque background color, and all other message
				    	// rows get white.
				    	v.setBackgroundColor( 0xffcce3eb );				    				    	
				    }
				    else
				    {			    	
				    	v.setBackgroundColor( Color.WHITE );				    				    	
				    }

				    v.setOnClickListener(new View.OnClickListener()
				        {
					  		@Override
					  		public void onClick(View v) 
					  		{
					  			// The options dialog is shown for the item bound at this position.
					  			ShowOptions(listItem);
					  		}
					});
			  	}
			  	else if(listItem != null && listItem.IsHeading() == true)
			  	{
			  		// Heading rows hide the name, call icon, app icon and time views, and use the
			  		// note view alone for the label.
			  		v.findViewById(R.id.name_number_layout).setVisibility(View.GONE);
			  		v.findViewById(R.id.call_icon_view).setVisibility(View.GONE);
			  		v.findViewById(R.id.app_pic).setVisibility(View.GONE);
			  		v.findViewById(R.id.tv_time).setVisibility(View.GONE);	
			  		
			  		// Headings use one fixed dark color for the inner view and the row, with white
			  		// text.
			  		v.findViewById(R.id.primary_action_view).setBackgroundColor( 0xff323236 );
	  				v.setBackgroundColor( 0xff323236 );
	  				TextView tv_date = (TextView)v.findViewById(R.id.tv_note);
	  				tv_date.setText( listItem.GetTime() );
	  				tv_date.setTextColor( Color.WHITE );
	  				// A recycled message row must not keep that message's options on a heading.
	  				v.setOnClickListener(null);

			  	}

			}
		  	catch(Exception e)
		  	{
		  	}
      	}

		@Override
		public int getItemCount()
		{
			return mList.size();
		}

	}
	//-----------------------------------------

	private void InitializeBroadCastReceiver()
	{
		// The filter matches only RECEIVE_JSON, and only LocalBroadcastManager is used, so events
		// come from inside this app's process.
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(RECEIVE_JSON); 
		  
		bManager = LocalBroadcastManager.getInstance(this);
		
		bManager.registerReceiver(bReceiver, filter);

	}
	
	/**
	 * Lets other components trigger a reload of the open history screen. Nothing happens if no
	 * screen is registered at that time.
	 */
	public static void sendBroadcast(Context context) 
	{
		  Intent intent = new Intent(RECEIVE_JSON);
		  intent.putExtra("json", "refresh");
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent); 
	}  
	

	private BroadcastReceiver bReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Any RECEIVE_JSON intent triggers a full reload with the current filter and date
			// indices.
			if (intent.getAction().equals(RECEIVE_JSON)) 
			{
				try
				{
					intent.getStringExtra("json");
					
					mListItem.clear();
						
					mListItem = HistoryItem.getItems(mContext, mFilterSpinnerIndex, mDateSpinnerIndex, mListItem, null, null);
					HideEmptyTextWhenListed();
					
					// The adapter is notified only when the RecyclerView has been set up by
					// InitializeViews.
					if(listview != null)
					{
						listAdapter.notifyDataSetChanged();
					}			
					
				}
				catch(Exception e)
				{
					
				}
			}
		}
	};
	
	/**
	 * Non-null only while the receiver is registered. This is what tells
	 * UninitializeBroadCastReceiver whether there is anything to remove.
	 */
	LocalBroadcastManager bManager;

	private void UninitializeBroadCastReceiver()
	{
		if(bManager != null)
		{
			bManager.unregisterReceiver(bReceiver);
			// Nulling it makes a second uninitialize call, such as onStop after onPause, do
			// nothing.
			bManager = null;
		}
	}	
}
