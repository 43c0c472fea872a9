/*
 * Main tabbed screen that swaps one of four singleton content views into a shared container and
 * launches the map, post and settings screens. The container, the current view and the selected
 * tab index are static, so they outlive a single instance. onCreate clears the previous container
 * and resets the tab, and onDestroy detaches the views again. onResume either forwards a
 * notification's message ID to ReplyMessageActivity or loads the location and shows the selected
 * tab through setMainView. Results from child screens come back through onActivityResult, which
 * refreshes the matching view.
 */
package com.bellero.costco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellero.costco.object.MyLocation;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;
import com.bellero.costco.ui.view.MyFavoriteView;
import com.bellero.costco.ui.view.ProfileView;
import com.bellero.costco.ui.view.SearchView;
import com.bellero.costco.ui.view.TimeSpaceView;

public class MainActivity extends Activity implements View.OnClickListener {

	//using onActivityResult to catch
	public final static int REQUESTCODE_MAP = 1 << 10;
	/**
	 * The request codes are distinct powers of two, 1024 through 16384, matched one by one in
	 * onActivityResult.
	 */
	public final static int REQUESTCODE_POST = 1 << 11;
	public final static int REQUESTCODE_PHOTO = 1 << 12;
	public final static int REQUESTCODE_SETTING = 1 << 13;
	public final static int REQUESTCODE_FAVORITE = 1 << 14;

	/**
	 * False while an instance is resumed, and true again after the newest instance's onDestroy.
	 */
	public static boolean isDestroyed = true;
	final static int VIEW_MY_FAVORITE = 0;
	final static int VIEW_SEARCH = 1;
	final static int VIEW_TIME_SPACE = 2;
	final static int VIEW_PROFILES = 3;

	final int selection_view_default_id = VIEW_TIME_SPACE;
	/**
	 * -1 means no tab is shown yet. onCreate resets it, so each new instance starts on the
	 * time-space tab, while later resumes of the same instance keep the last tab.
	 */
	static int selection_view_id = -1;

	static LinearLayout mainViewGroup;
	/**
	 * Holds one of the singleton views returned by getInstance; a view can have only one parent,
	 * so it must leave the old container before another addView.
	 */
	static View mainView;

	RelativeLayout mNotifyButton;
	RelativeLayout mSearchButton;
	RelativeLayout mTimeSpaceButton;
	RelativeLayout mProfileButton;

	Button mPostMessageButton;
	Button mMapChoiceButton;
	Button mSettingButton;
	String msgID;
	boolean isNotify = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		BelleRoLog.e("mainView againg");

		selection_view_id = -1;
		// Clears the previous instance's container so the shared singleton views can be added to
		// this instance's container.
		if (mainViewGroup != null)
			mainViewGroup.removeAllViews();

		mainViewGroup = (LinearLayout) findViewById(R.id.main_view_group);
		mNotifyButton = (RelativeLayout) findViewById(R.id.main_bottom_notify);
		mSearchButton = (RelativeLayout) findViewById(R.id.main_bottom_search);
		mTimeSpaceButton = (RelativeLayout) findViewById(R.id.main_bottom_timespace);
		mProfileButton = (RelativeLayout) findViewById(R.id.main_bottom_settings);

		mPostMessageButton = (Button) findViewById(R.id.post_message);
		mMapChoiceButton = (Button) findViewById(R.id.map);
		mSettingButton = (Button) findViewById(R.id.profile_setting);

		mNotifyButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		mTimeSpaceButton.setOnClickListener(this);
		mProfileButton.setOnClickListener(this);
		mPostMessageButton.setOnClickListener(this);
		mMapChoiceButton.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);
		
		msgID = getIntent().getStringExtra("messageID");
    	// isNotify is set only here, from the launching intent, and onPause clears it, so the
    	// forward to the reply screen happens on the first resume only. Example: created with a
    	// message ID, the first onResume opens ReplyMessageActivity; after the user returns,
    	// onResume sees false and shows the time-space tab.
    	if(msgID!=null)
    		isNotify = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isDestroyed = false;
		if(isNotify){
    		BelleRoLog.e("notify not null:"+msgID);
    		if(msgID!=null){
    			Intent mIntent = new Intent(this,ReplyMessageActivity.class);
    			mIntent.putExtra("messageID", msgID);
    			mIntent.putExtra("notify", "notify");
    			startActivity(mIntent);
    		}
    	}
		if(!isNotify){
		// Runs before setMainView, whose time-space branch reads MyLocation's coordinates to
		// decide whether to ask for a room.
		Utility.getMyLocation(this);
		BelleRoLog.e("getMyLocation:","mylocation roomId: " + MyLocation.getInstance().roomID + " gps_lat: " + MyLocation.getInstance().gps_lat + " gps_lon: " + MyLocation.getInstance().gps_lon);
		if(!isNotify){
			if (selection_view_id == -1)
					setMainView(VIEW_TIME_SPACE);
				else
					setMainView(selection_view_id);
		}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isNotify = false;
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the singleton views so the next instance can add them to its own group. An
		// older instance destroyed after a newer one was created leaves the newer one's group
		// and isDestroyed alone.
		if (mainViewGroup == findViewById(R.id.main_view_group)) {
			mainViewGroup.removeAllViews();
			isDestroyed = true;
		}
		super.onDestroy();
	}
	

	private void setMainView(int viewID) {

		// Every tab button is re-enabled and the selected one disabled before the early return
		// below, so the bar is correct even when the view does not change.
		mNotifyButton.setEnabled(true);
		mSearchButton.setEnabled(true);
		mTimeSpaceButton.setEnabled(true);
		mProfileButton.setEnabled(true);

		switch (viewID) {
		case VIEW_MY_FAVORITE:
			mNotifyButton.setEnabled(false);
			break;
		case VIEW_SEARCH:
			mSearchButton.setEnabled(false);
			break;
		case VIEW_TIME_SPACE:
			mTimeSpaceButton.setEnabled(false);
			break;
		case VIEW_PROFILES:
			mProfileButton.setEnabled(false);
			break;
		}

		// Re-selecting the tab already shown, as onResume does, keeps the current view without
		// rebuilding or refreshing it.
		if (selection_view_id == viewID)
			return;
		selection_view_id = viewID;
		if (mainView != null) {
			mainViewGroup.removeView(mainView);
			// Empties the container fully in case it holds anything besides mainView.
			mainViewGroup.removeAllViews();
		}
		switch (viewID) {
		case VIEW_MY_FAVORITE:
			mPostMessageButton.setVisibility(View.GONE);
			mMapChoiceButton.setVisibility(View.GONE);
			mSettingButton.setVisibility(View.GONE);

			mainView = MyFavoriteView.getInstance(this);
			// The favorites view is refreshed each time it is selected; the search view is added
			// as it is.
			MyFavoriteView.getInstance(this).refresh();
			mainViewGroup.addView(mainView);
			break;
		case VIEW_SEARCH:
			mPostMessageButton.setVisibility(View.GONE);
			mMapChoiceButton.setVisibility(View.GONE);
			mSettingButton.setVisibility(View.GONE);

			mainView = SearchView.getInstance(this);
			mainViewGroup.addView(mainView);
			break;
		case VIEW_TIME_SPACE:
			mPostMessageButton.setVisibility(View.VISIBLE);
			mMapChoiceButton.setVisibility(View.VISIBLE);
			mSettingButton.setVisibility(View.GONE);

			mainView = TimeSpaceView.getInstance(this);
			mainViewGroup.addView(mainView);
			// The room chooser opens only when both coordinates are GPS_NULL, and the refresh then
			// waits for its RESULT_OK in onActivityResult; if either coordinate is set, the view
			// refreshes at once.
			if (MyLocation.getInstance().gps_lat == MyLocation.GPS_NULL
					&& MyLocation.getInstance().gps_lon == MyLocation.GPS_NULL) {
				Intent mIntent = new Intent(getApplicationContext(),
						RoomChoiceActivity.class);
				startActivityForResult(mIntent, REQUESTCODE_MAP);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			} else
				TimeSpaceView.getInstance(this).refresh();
			break;
		case VIEW_PROFILES:
			mPostMessageButton.setVisibility(View.GONE);
			mMapChoiceButton.setVisibility(View.GONE);
			mSettingButton.setVisibility(View.VISIBLE);

			mainView = ProfileView.getInstance(this);
			// The profile is filled from the UserAccount fields that LogoActivity loads at
			// startup.
			ProfileView.getInstance(this).setUserProfile( 
					Utility.getUserID(this)
					, UserAccount.getInstance().userName
					, UserAccount.getInstance().age
					, UserAccount.getInstance().sex
					, UserAccount.getInstance().LineID
					, UserAccount.getInstance().pic);
			mainViewGroup.addView(mainView);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_bottom_notify:
			setMainView(VIEW_MY_FAVORITE);
			break;
		case R.id.main_bottom_search:
			setMainView(VIEW_SEARCH);
			break;
		case R.id.main_bottom_timespace:
			setMainView(VIEW_TIME_SPACE);
			break;
		case R.id.main_bottom_settings:
			setMainView(VIEW_PROFILES);
			break;
		case R.id.post_message:
			// Posting requires a user name; an empty one shows a prompt and launches nothing.
			if (UserAccount.getInstance().userName.compareTo("") == 0) {
				Toast.makeText(this, getResources().getString(R.string.need_write),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent mIntent = new Intent(getApplicationContext(),
					PostMessageActivity.class);
			startActivityForResult(mIntent, REQUESTCODE_POST);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.map:
			Intent mMapIntent = new Intent(getApplicationContext(),
					RoomChoiceActivity.class);
			startActivityForResult(mMapIntent, REQUESTCODE_MAP);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.profile_setting:
			Intent mSettingIntent = new Intent(getApplicationContext(),
					SettingActivity.class);
			startActivityForResult(mSettingIntent, REQUESTCODE_SETTING);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case REQUESTCODE_MAP:
				// A chosen room refreshes the time-space view whichever tab is selected.
				TimeSpaceView.getInstance(this).refresh();
				break;
			case REQUESTCODE_POST:
				// A new post refreshes the time-space list only while that tab is showing.
				if (selection_view_id == VIEW_TIME_SPACE)
					TimeSpaceView.getInstance(this).refresh();
				break;

			case REQUESTCODE_SETTING:
				// After settings, the profile view is refilled from UserAccount.
				ProfileView.getInstance(this).setUserProfile( 
						Utility.getUserID(this)
						, UserAccount.getInstance().userName
						, UserAccount.getInstance().age
						, UserAccount.getInstance().sex
						, UserAccount.getInstance().LineID
						, UserAccount.getInstance().pic);
				break;
			case REQUESTCODE_FAVORITE:
				MyFavoriteView.getInstance(this).refresh();
				break;
			}
	}

}
