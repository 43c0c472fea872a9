/*
 * Lets the user pick a location on a map and sends it back to the caller that started this screen.
 * The location lives in the MyLocation singleton, which DropLayout receives in onCreate. Both the
 * back key and the back button refuse to leave until a location is set. Once one is set, they pass
 * it to Utility.setMyLocation and return RESULT_OK with an empty Intent, so the caller gets only
 * the result code and reads the location elsewhere.
 */
package com.bellero.costco;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.bellero.costco.object.MyLocation;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.ui.view.DropLayout;

public class RoomChoiceActivity extends MapActivity implements View.OnClickListener {

	DropLayout mDropLayout;
	Button backButton;
	MyLocation mMyLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapchoice);

		Toast.makeText(this, getResources().getString(R.string.map_tips), Toast.LENGTH_SHORT).show();

		// The same singleton is given to DropLayout and checked on exit, so a pick made on the map
		// is what onBackPressed and onClick test.
		mMyLocation = MyLocation.getInstance();

		
		mDropLayout = (DropLayout) findViewById(R.id.map_choice_droplayout);
		mDropLayout.setLocation(mMyLocation);
		// enableDrop lets the user place a location on the map.
		mDropLayout.enableDrop();
		
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A location counts as unset only when both lat and lon equal GPS_NULL; if either is set,
		// the current-location feature stays off.
		if (mMyLocation.gps_lat == MyLocation.GPS_NULL && mMyLocation.gps_lon == MyLocation.GPS_NULL) {
			mDropLayout.enableMyLocation();
		}

	}

	@Override
	public void onBackPressed() {
		// MyLocation
		if (mMyLocation.gps_lat == MyLocation.GPS_NULL && mMyLocation.gps_lon == MyLocation.GPS_NULL) {
			Toast.makeText(this, R.string.not_yet_choose_room, Toast.LENGTH_SHORT).show();
		} else {
			
			// setResult runs before super.onBackPressed finishes the activity, so the caller
			// receives RESULT_OK.
			Utility.setMyLocation(this, MyLocation.getInstance());

			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);

			super.onBackPressed();
			// Animation
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			// MyLocation
			if (mMyLocation.gps_lat == MyLocation.GPS_NULL && mMyLocation.gps_lon == MyLocation.GPS_NULL) {
				Toast.makeText(this, R.string.not_yet_choose_room, Toast.LENGTH_SHORT).show();
			} else {
				
				Utility.setMyLocation(this, MyLocation.getInstance());
				
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);

				// finish runs after setResult, so the result is delivered, mirroring
				// onBackPressed.
				finish();
				// Animation
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		default:
			break;
		}
	}

}
