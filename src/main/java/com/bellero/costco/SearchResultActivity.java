/*
 * Shows the users that match a search condition passed in the launching Intent, and opens a
 * profile when a row is tapped. The first load, pull-to-refresh and load-more each queue a
 * SearchUserEvent on the shared ConnectionService with mHttpHandler as its handler. The handler
 * fills mUserList, which the adapter reads by position. It also saves the last listed user's
 * lastLoginTime so the next load-more event can be built with it. A tapped row starts
 * WatchProfileActivity with that user's fields as extras.
 */
package com.bellero.costco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.SearchUserEvent;
import com.bellero.costco.object.SearchConditionObject;
import com.bellero.costco.object.UserDataObject;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.ui.view.RefreshMoreListView;

import java.util.ArrayList;

public class SearchResultActivity extends Activity implements
		android.view.View.OnClickListener {

	Button backButton;
	RefreshMoreListView mListView;
	SearchResultAdapter mSearchResultAdapter;

	ArrayList<UserDataObject> mUserList = new ArrayList<UserDataObject>();
	SearchConditionObject mConditionObject;

	/**
	 * Holds the lastLoginTime of the last user in mUserList and is handed to each load-more event;
	 * refresh resets it to the string "null".
	 */
	private String mlastLoginTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any event is built, since the initial, refresh and load-more events all take
		// this condition.
		mConditionObject = (SearchConditionObject) getIntent().getSerializableExtra("SearchCondition");
		setContentView(R.layout.activity_search_result);

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);

		mListView = (RefreshMoreListView) findViewById(R.id.search_result_listview);

		mListView.setDivider(getResources().getDrawable(
				R.drawable.bg_list_separator));

		mListView
				.setonRefreshListener(new RefreshMoreListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The refresh event is built without this value; the handler overwrites it
						// once a reply leaves the list non-empty.
						mlastLoginTime = "null";

						SearchUserEvent mSearchUserEvent = new SearchUserEvent(mConditionObject, SearchResultActivity.this);
						mSearchUserEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(mSearchUserEvent);
					}
				});

		mListView.setOnMoreListener(new RefreshMoreListView.onMoreListener() {
			public void onMore() {
				// Load-more is the only request that carries mlastLoginTime, so its reply is
				// appended rather than replacing the list.
				SearchUserEvent mSearchUserEvent = new SearchUserEvent(mConditionObject, mlastLoginTime, SearchResultActivity.this);
				mSearchUserEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mSearchUserEvent);
			}
		});

		mSearchResultAdapter = new SearchResultAdapter(this);
		mListView.setAdapter(mSearchResultAdapter);

		// The initial load is built like the refresh event, and its success reply goes through the
		// same replace branch in mHttpHandler.
		SearchUserEvent mSearchUserEvent = new SearchUserEvent(mConditionObject, this);
		mSearchUserEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mSearchUserEvent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchResultAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mUserList.size();
		}

		/**
		 * Rows are read straight from mUserList inside getView, so getItem and getItemId are not
		 * used for binding.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled TextView is not reused as a row; a new row is inflated and its ViewHolder
			// is stored as the tag for later reuse.
			if (convertView == null || (convertView instanceof TextView)) {
				convertView = mInflater.inflate(R.layout.myfavorite_list_item_view, null);

				holder = new ViewHolder();
				holder.userPic = (PicImageView) convertView.findViewById(R.id.myfavorite_list_item_pic);
				holder.userName = (TextView) convertView.findViewById(R.id.myfavorite_list_item_user_name);
				holder.time_ago = (TextView) convertView.findViewById(R.id.myfavorite_list_item_time_ago);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final UserDataObject mUserData = mUserList.get(position);
			final String userID = mUserData.userID;
			final String userName = mUserData.userName;
			final String sex = mUserData.sex;
			final String lineID = mUserData.lineID;
			final String age = mUserData.age;
			final String pic = mUserData.pic;

			holder.userName.setText(mUserData.userName);
			holder.time_ago.setText(Utility.timestampToTimeAgo(mUserData.lastLoginTime));

			// The default avatar is set first so that a recycled row does not keep the previous
			// user's image before setPic or setNullPic runs.
			holder.userPic.setImageDrawable(getResources().getDrawable(R.drawable.bg_list_avatar));

			// The strings "null" and "" both count as no picture; pic itself must be non-null or
			// compareTo throws.
			if ((mUserData.pic.compareTo("null") != 0) && (mUserData.pic.compareTo("") != 0)) {
				holder.userPic.setPic(mUserData.pic);
			} else {
				holder.userPic.setNullPic();
			}

			// The listener is replaced on every bind, so a recycled row opens the user now at this
			// position through the captured finals.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(SearchResultActivity.this, WatchProfileActivity.class);

					mIntent.putExtra("userID", userID);
					mIntent.putExtra("userName", userName);
					mIntent.putExtra("sex", sex);
					mIntent.putExtra("lineID", lineID);
					mIntent.putExtra("age", age);
					mIntent.putExtra("pic", pic);

					startActivityForResult(mIntent, MainActivity.REQUESTCODE_FAVORITE);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});

			return convertView;
		}
	}

	public class ViewHolder {
		PicImageView userPic;
		TextView userName;
		TextView time_ago;
	}

	/**
	 * Acts only on messages from SearchUserEvent; messages from other events also skip
	 * super.dispatchMessage.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(SearchUserEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS) {
					// An arg1 of 0 replaces the whole list and ends the refresh animation; any
					// other value appends the users to the list.
					if (msg.arg1 == 0) {
						mUserList.clear();
						mUserList.addAll((ArrayList<UserDataObject>)msg.obj);

						mSearchResultAdapter.notifyDataSetChanged();
						mListView.onRefreshComplete();

						// Passes true when the reply holds at least SearchUserEvent.USER_AMOUNT
						// users and false for a shorter page, including an empty one.
						if (((ArrayList<UserDataObject>)msg.obj).size() >= SearchUserEvent.USER_AMOUNT) {
							mListView.onMoreComplete(true);
						} else {
							mListView.onMoreComplete(false);
						}
					} else {
						mUserList.addAll((ArrayList<UserDataObject>)msg.obj);

						mSearchResultAdapter.notifyDataSetChanged();

						if (((ArrayList<UserDataObject>)msg.obj).size() >= SearchUserEvent.USER_AMOUNT) {
							mListView.onMoreComplete(true);
						} else {
							mListView.onMoreComplete(false);
						}
					}

					// Skipped when the list is empty, so an empty refresh leaves the value at
					// "null" for the next load-more.
					if (mUserList.size() > 0) {
						mlastLoginTime = mUserList.get(mUserList.size() - 1).lastLoginTime;
					}
				}

				super.dispatchMessage(msg);
			}
		}
	};
}
