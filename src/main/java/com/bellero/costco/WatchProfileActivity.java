/*
 * Shows another user's profile from the Intent extras and lets the viewer add that user to or
 * remove them from favorites. onCreate fills the ProfileView and queues a
 * CheckFavoriteByUserIDEvent. The favorite button stays hidden until a successful reply to that
 * check sets isFav. Each click queues an add or a delete event, chosen by isFav, and mHttpHandler
 * updates isFav, the button image and isChange from the replies. When the user leaves by the back
 * button or the back key, isChange decides whether RESULT_OK goes back to the caller.
 */
package com.bellero.costco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.AddFavoriteEvent;
import com.bellero.costco.event.CheckFavoriteByUserIDEvent;
import com.bellero.costco.event.DelFavoriteEvent;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.ui.view.ProfileView;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchProfileActivity extends Activity implements
		android.view.View.OnClickListener {

	Button backButton;
	Button addFavButton;
	ProfileView mProfileView;
	String mUserID;
	String mUserName;
	String mSex;
	String mAge;
	String mPic;
	String mLineID;
	/**
	 * isFav follows the last favorite state the server reported, while isChange becomes true after
	 * any successful add or delete.
	 */
	boolean isFav = false;
	boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		mUserID = getIntent().getStringExtra("userID");
		mUserName = getIntent().getStringExtra("userName");
		mSex = getIntent().getStringExtra("sex");
		mAge = getIntent().getStringExtra("age");
		mLineID = getIntent().getStringExtra("lineID");
		mPic = getIntent().getStringExtra("pic");

		mProfileView = (ProfileView) findViewById(R.id.watch_profile_profileview);

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);

		addFavButton =(Button) findViewById(R.id.add_fav);
		// If the check fails or its JSON cannot be read, the button stays hidden, so no add or
		// delete can be sent.
		addFavButton.setVisibility(View.GONE);
		addFavButton.setBackgroundResource(R.drawable.btn_add_fav_normal);
		addFavButton.setOnClickListener(this);

		mProfileView.setActivity(this);
		mProfileView.setUserProfile(mUserID, mUserName, mAge, mSex, mLineID, mPic);

		// check fav
		CheckFavoriteByUserIDEvent mCheckEvent = new CheckFavoriteByUserIDEvent(mUserID, this);
		mCheckEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mCheckEvent);
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only after at least one successful change; otherwise no result is set
		// here.
		if (isChange) {
			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);
		}

		// setResult has to come before super.onBackPressed, which finishes the activity, for the
		// result to reach the caller.
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.back_btn:

			// Mirrors onBackPressed so that both ways of leaving report a change the same way.
			if (isChange) {
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
			}

			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

			break;

		case R.id.add_fav:
			// The button image switches at once and switches back if the request fails; the request
			// sent here depends on isFav, which the server responses update.
			if (isFav) {
				// change to delete
				DelFavoriteEvent mDelFavoriteEvent = new DelFavoriteEvent(mUserID, this);
				mDelFavoriteEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mDelFavoriteEvent);

				// isFav flips only when the reply arrives, so taps made before then send the same
				// kind of request again.
				addFavButton.setBackgroundResource(R.drawable.btn_add_fav_normal);
			} else {
				AddFavoriteEvent mAddFavoriteEvent = new AddFavoriteEvent(mUserID, this);
				mAddFavoriteEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mAddFavoriteEvent);

				addFavButton.setBackgroundResource(R.drawable.btn_fav_1);
			}

			break;
		}
	}

	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(CheckFavoriteByUserIDEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS) {

					String resp = (String) msg.obj;

					try {
						// Expects a body such as {"result":{"inFavorite":true}}, which sets isFav
						// to true and shows the btn_fav_1 image.
						JSONObject jsonObject = new JSONObject(resp);
						JSONObject getResult = (JSONObject) jsonObject.get("result");
						isFav = getResult.getBoolean("inFavorite");

						// The button is made visible only after getBoolean succeeds, so a
						// malformed reply jumps to the catch with the button still hidden.
						addFavButton.setVisibility(View.VISIBLE);
						if (isFav) {
							addFavButton.setBackgroundResource(R.drawable.btn_fav_1);
						} else {
							addFavButton.setBackgroundResource(R.drawable.btn_add_fav_normal);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (getClassName(msg).equals(AddFavoriteEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS) {
					Toast.makeText(WatchProfileActivity.this, getResources().getString(R.string.add_to_favorite), Toast.LENGTH_SHORT).show();

					isFav = true;

					addFavButton.setBackgroundResource(R.drawable.btn_fav_1);

					isChange = true;
				} else {
					// The add failed: the button shows the state that still holds.
					addFavButton.setBackgroundResource(R.drawable.btn_add_fav_normal);
				}
			} else if (getClassName(msg).equals(DelFavoriteEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS) {
					Toast.makeText(WatchProfileActivity.this, getResources().getString(R.string.delete_from_favorite), Toast.LENGTH_SHORT).show();

					isFav = false;

					addFavButton.setBackgroundResource(R.drawable.btn_add_fav_normal);

					isChange = true;
				} else {
					// The delete failed, so the filled image returns because the user is still a
					// favorite.
					addFavButton.setBackgroundResource(R.drawable.btn_fav_1);
				}
			}

			// Unlike the search handler, super runs for every message, whichever event sent it.
			super.dispatchMessage(msg);
		}
	};
}
