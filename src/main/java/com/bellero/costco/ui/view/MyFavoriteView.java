/*
 * Shows a list of users fetched as favourites and opens WatchProfileActivity for a tapped row.
 * getInstance keeps one shared view, rebuilding it when a different Activity asks. refresh queues
 * a GetFavoriteListEvent on ConnectionService. Its result comes back through mHttpHandler, which
 * refills mUserList and tells MyFavoriteAdapter to redraw. The adapter reads mUserList directly
 * for every row, so each change to that list must be followed by notifyDataSetChanged.
 */
package com.bellero.costco.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellero.costco.MainActivity;
import com.bellero.costco.R;
import com.bellero.costco.WatchProfileActivity;
import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.GetFavoriteListEvent;
import com.bellero.costco.object.UserDataObject;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;

/**
 * Single shared list of favourite users. It belongs to the Activity of the last getInstance call;
 * another Activity gets a new list.
 */
public class MyFavoriteView extends RelativeLayout{
    Activity _context;
    String skip = "null";
	/**
	 * Held statically, so the view and its Activity stay referenced until another Activity calls
	 * getInstance.
	 */
	static MyFavoriteView mMyFavoriteView;
    ListView mListView;
    ArrayList<UserDataObject> mUserList = new ArrayList<UserDataObject>();
    MyFavoriteAdapter mMyFavoriteAdapter;
	/**
	 * Private, so instances come only from getInstance; inflates view_myfavorite into this layout
	 * and binds the adapter.
	 */
	private MyFavoriteView(Activity context) 
	{
		super(context);
		_context = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_myfavorite, this, true);

		mListView = (ListView) findViewById(R.id.view_myfavorite);
		mListView.setDivider(getResources().getDrawable(R.drawable.bg_list_separator));
        mMyFavoriteAdapter = new MyFavoriteAdapter(context);
		mListView.setAdapter(mMyFavoriteAdapter);
	}
	public static MyFavoriteView getInstance(Activity context){
		// Compared by identity: the same Activity gets the existing view with its loaded list, and
		// a different one gets a fresh, empty view.
		if(mMyFavoriteView == null || mMyFavoriteView._context != context){
			mMyFavoriteView = new MyFavoriteView(context);
		}
		return mMyFavoriteView;
	}
	
	/**
	 * Asynchronous: nothing changes until the handler receives the event's result, and each call
	 * queues a new request.
	 */
	public void refresh(){
		GetFavoriteListEvent mFavoriteListEvent = new GetFavoriteListEvent(_context);
		mFavoriteListEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mFavoriteListEvent);
	}
    
	EventHandler mHttpHandler = new EventHandler(){
        @Override
        public void dispatchMessage(Message msg) {

            // Only results from GetFavoriteListEvent are handled, and only they reach the base
            // dispatchMessage; other messages stop here.
            String action = getClassName(msg);
            
            if (action.equals(GetFavoriteListEvent.class.getName())) {
                // SUCCESS comes with an ArrayList of UserDataObject in obj; the list is
                // replaced wholesale, not merged.
                if (msg.what == ConnectionEvent.SUCCESS) {
                	mUserList.clear();
                	mUserList.addAll( (ArrayList<UserDataObject>) msg.obj );
                    mMyFavoriteAdapter.notifyDataSetChanged();
                    BelleRoLog.e("mMyFavoriteAdapter notify");
                }
                // Non-success results skip the list update but are still passed to the base
                // handler.
                super.dispatchMessage(msg);
            }
            
            
        }
    };
    
	/**
	 * Binds rows from mUserList; getItem and getItemId do not expose the data, so callers must
	 * index mUserList themselves.
	 */
	class MyFavoriteAdapter extends BaseAdapter {
     
        private LayoutInflater mInflater;

        public MyFavoriteAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mUserList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String userID, userName, sex, lineID, age, pic;
            
            // A recycled view that is a TextView carries no ViewHolder tag, so a fresh row is
            // inflated instead of reusing it.
            if (convertView == null || (convertView instanceof TextView) ) {
                convertView = mInflater.inflate(R.layout.myfavorite_list_item_view, null);

                holder = new ViewHolder();
                holder.userPic = (PicImageView) convertView.findViewById(R.id.myfavorite_list_item_pic);
                holder.userName = (TextView) convertView.findViewById(R.id.myfavorite_list_item_user_name);
                holder.time_ago = (TextView) convertView.findViewById(R.id.myfavorite_list_item_time_ago);
                
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Copied into locals so each row's click listener keeps the values of its own
            // position.
            UserDataObject mUserData = mUserList.get(position);
            userID = mUserData.userID;
            userName = mUserData.userName;
            sex = mUserData.sex;
            lineID = mUserData.lineID;
            age = mUserData.age;
            pic = mUserData.pic;
            
            holder.userName.setText(mUserData.userName);
            holder.time_ago.setText(Utility.timestampToTimeAgo(mUserData.lastLoginTime));
            // Resetting to the default avatar first stops a recycled row from showing the previous
            // user's picture.
            holder.userPic.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_list_avatar));
            
            // Both the string "null" and the empty string mean no picture; pic itself must be
            // non-null, or compareTo throws.
            if ( mUserData.pic.compareTo("null") != 0 && mUserData.pic.compareTo("") != 0){
            	holder.userPic.setPic(mUserData.pic);
            }
            else{
            	holder.userPic.setNullPic();
            }
            
            // Each bind sets a new listener, replacing the one from the row's previous position.
            convertView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	Intent mIntent = new Intent(_context, WatchProfileActivity.class);
                	
                	mIntent.putExtra("userID", userID);
                	mIntent.putExtra("userName", userName);
                	mIntent.putExtra("sex", sex);
                	mIntent.putExtra("lineID", lineID);
                	mIntent.putExtra("age", age);
                	mIntent.putExtra("pic", pic);
    	            // The result returns to the stored Activity with REQUESTCODE_FAVORITE.
    	            _context.startActivityForResult(mIntent, MainActivity.REQUESTCODE_FAVORITE);
    	            _context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
            return convertView;
        }
    }
	
    
    /**
     * Keeps the row's child views in its tag so getView skips findViewById on reuse.
     */
    public class ViewHolder {
        PicImageView userPic;
        TextView userName;
        TextView time_ago;
    }
    
}
