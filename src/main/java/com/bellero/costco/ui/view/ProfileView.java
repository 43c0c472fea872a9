/*
 * Shows one user's profile header and that user's posted messages, and opens a reply screen when a
 * message row is tapped. A caller passes either a user ID alone or a full set of profile fields.
 * Either way the message list is emptied and network events are queued on ConnectionService. Their
 * results come back through mHttpHandler, which fills the header or replaces the list and
 * refreshes MessageAdapter. Requests, dialogs, the clipboard and activity launches all go through
 * the static `_context`, so getInstance or setActivity should point it at a live Activity before
 * setUserProfile is called or any row is tapped.
 */
package com.bellero.costco.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellero.costco.R;
import com.bellero.costco.ReplyMessageActivity;
import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.GetMsgByUserEvent;
import com.bellero.costco.event.GetUserInfoEvent;
import com.bellero.costco.object.PostMessageObject;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileView extends RelativeLayout implements
View.OnClickListener {

    TextView 							mUserName, mBirthday, mSex, mLineID;
    ListView 							mMessageListView;
    ArrayList<PostMessageObject>        mMessageList = new ArrayList<PostMessageObject>();
    PicImageView                        mUserPic;
    /**
     * Last profile values shown, later copied into the reply screen's extras. pic, age and sex
     * start as the literal "null", the same text the setters treat as absent, so an unknown value
     * passes through unchanged.
     */
    String                              view_pic = "null", view_userID, view_age = "null", view_sex = "null", view_userName;
    /**
     * Static, so it is shared by every ProfileView and holds whichever Activity last called
     * getInstance or setActivity.
     */
    static Activity						_context;
    static ProfileView                  mProfileView;
    MessageAdapter                      mAdapter;
    
    EventHandler mHttpHandler = new EventHandler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Only message-list and user-info results are handled; any other event or a different
            // `what` is ignored. The list is replaced as a whole, not appended to.
            if(getClassName(msg).equals(GetMsgByUserEvent.class.getName()) && msg.what == ConnectionEvent.SUCCESS){
                mMessageList.clear();
                // obj must be the parsed list of messages; the unchecked cast assumes it and fails
                // otherwise.
                mMessageList.addAll( (ArrayList<PostMessageObject>) msg.obj);
                mAdapter.notifyDataSetChanged();
            }else if(getClassName(msg).equals(GetUserInfoEvent.class.getName()) && msg.what == ConnectionEvent.SUCCESS){
                // obj is the raw reply; the fields are shown as the six-argument setUserProfile shows them.
                try {
                    // The reply must nest userData under result, with every field readable as a
                    // string. A missing key throws JSONException, which is only logged, so the
                    // header stays as it was.
                    JSONObject user = new JSONObject((String) msg.obj).getJSONObject("result").getJSONObject("userData");
                    setUserProfile(user.getString("userID"), user.getString("userName"), user.getString("age"),
                            user.getString("sex"), user.getString("lineID"), user.getString("pic"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }      	
        }
    };
    
    /**
     * Shared single instance: the view is built again for another Activity, while `_context` is
     * repointed to the latest caller on every call.
     */
    public static ProfileView getInstance(Activity context){	
		_context = context;			
    	if(mProfileView==null || mProfileView.getContext()!=context)
    		mProfileView = new ProfileView(context);	
    	return mProfileView;
    }
    
    public ProfileView(Context context){
    	this(context, null);
    }
    
    public void setActivity(Activity context){
        _context = context;
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mLayoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true for attachToRoot makes the layout this view's own children, so the
        // findViewById calls below search it.
        mLayoutInflater.inflate(R.layout.view_profile, this, true);

        mUserPic = (PicImageView) findViewById(R.id.watch_profile_UserPicImageView);
        
        mUserName = (TextView) findViewById(R.id.watch_profile_userName);
        mBirthday = (TextView) findViewById(R.id.watch_profile_birthday);
        mSex = (TextView) findViewById(R.id.watch_profile_sex);
        mLineID = (TextView) findViewById(R.id.watch_profile_lineID);
        
        mMessageListView = (ListView) findViewById(R.id.watch_profile_messageList);

        mMessageListView.setDivider(getResources().getDrawable(R.drawable.bg_list_separator));

		// The adapter reads mMessageList directly, so every change to that list must be followed
		// by notifyDataSetChanged.
		mAdapter = new MessageAdapter(context);
        mMessageListView.setAdapter(mAdapter);
    }

    /**
     * The list is emptied first so the previous user's messages don't stay on screen. A single
     * user-info action is then queued, carrying the message fetch as a sub-event, and both report
     * to mHttpHandler.
     */
    public void setUserProfile(String userID){      
        view_userID = userID;
       
        mMessageList.clear();
        mAdapter.notifyDataSetChanged();

        GetUserInfoEvent mGetUserInfoEvent = new GetUserInfoEvent( view_userID, _context);
        mGetUserInfoEvent.setHandler(mHttpHandler);
        
        GetMsgByUserEvent mGetMsgByUserEvent = new GetMsgByUserEvent(view_userID, _context);
        mGetMsgByUserEvent.setHandler(mHttpHandler);
        mGetUserInfoEvent.addSubEvent(mGetMsgByUserEvent);
        
        ConnectionService.getInstance().addAction(mGetUserInfoEvent);
        
    }

    /**
     * Each argument equal to the text "null" is skipped and keeps whatever the view showed before;
     * age and lineID are also skipped when empty. Afterwards the list is emptied and the messages
     * are fetched again.
     */
    public void setUserProfile(String userID, String userName, String age,
            String sex, String lineID, String pic) {
    	
        view_userID = userID;

        if(pic.compareTo("null")!=0){
            view_pic = pic;
            mUserPic.setPic(view_pic);
            
            // When the shown user is the signed-in account, the account's cached picture is
            // updated to the new one.
            if(userID.compareTo(UserAccount.getInstance().userID)==0){
            	UserAccount.getInstance().pic = view_pic;
            }
        }
        
        if(userName.compareTo("null")!=0){
            view_userName = userName;
            mUserName.setText(view_userName);
        } 

        if(age.compareTo("null")!=0 && age.compareTo("")!=0){
            view_age = age;

            Calendar mCalendar = Calendar.getInstance();
            // age holds a birth time in seconds, and multiplying by 1000 gives milliseconds. With
            // a UTC default zone, "86400" is shown as "1970/1/2 ". A non-numeric value throws
            // NumberFormatException.
            mCalendar.setTimeInMillis(Long.valueOf(age)*1000);
            int mYear = mCalendar.get(Calendar.YEAR);
            int mMonth = mCalendar.get(Calendar.MONTH);
            int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence the +1; the trailing space is part of the shown
            // text.
            mBirthday.setText(mYear+"/"+(mMonth+1)+"/"+mDay+" ");
        }
        
        if(lineID.compareTo("null")!=0 && lineID.compareTo("")!=0){
            
            mLineID.setText(lineID);
            // Each call replaces the listener, which captures this call's lineID.
            mLineID.setOnClickListener(new OnClickListener() {

                @SuppressWarnings("deprecation")
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                	try{
                	    // Below Honeycomb only the older text ClipboardManager exists; later
                	    // versions store a ClipData with a plain-text label.
                	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE); 
                            clipboard.setText(lineID);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)_context.getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData
                                    .newPlainText("text label", lineID);
                            clipboard.setPrimaryClip(clip);
                        }
                	    
                	    // After copying, the dialog asks whether to open the external app. Any
                	    // exception thrown while copying or while building and showing the dialog
                	    // is reported with a short toast instead.
                	    new AlertDialog.Builder(_context)
                	    .setTitle("")
                	    .setMessage(_context.getResources().getString(R.string.copy_message))
                        .setPositiveButton(_context.getResources().getString(R.string.open_line_now),
                            new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
				                    Intent intent = new Intent(Intent.ACTION_MAIN);
				                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
				                    // NEW_TASK lets another package's launcher activity start from
				                    // this context; the component fixes the exact package and
				                    // activity.
				                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                    ComponentName cn=new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
				                    intent.setComponent(cn);
				                    _context.startActivity(intent);
		                            dialog.cancel();
		                        }
		                    })
                        .setNegativeButton(_context.getResources().getString(R.string.not_open_line), 
                            new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {	                          	      
		                            dialog.cancel();
		                        }
		                    })
		                    .show();
                	}catch(Exception e){
                		Toast.makeText(_context, "Can't find the Line Application", Toast.LENGTH_SHORT).show();
                	}
                }
            });
        }
        
        if(sex.compareTo("null")!=0){
            view_sex = sex; 
            // Codes 1, 2 and 3 pick male, female or none, and any other number leaves the previous
            // text. The text "null" shows none, and a non-numeric value throws
            // NumberFormatException.
            int sex_int = Integer.valueOf(sex);
        	switch(sex_int) {
        	    case 1: 
        	        mSex.setText(R.string.male);
        	        break;
        	    case 2: 
        	        mSex.setText(R.string.female);
        	        break;
        	    case 3: 
        	        mSex.setText(R.string.none);
        	        break;
        	}       
        }else{
            mSex.setText(R.string.none);
        }

        mMessageList.clear();
        mAdapter.notifyDataSetChanged();
                
        // Only the messages are requested here, because the header comes from the arguments.
        GetMsgByUserEvent mGetMsgByUserEvent = new GetMsgByUserEvent(view_userID,_context);
        mGetMsgByUserEvent.setHandler(mHttpHandler);
        ConnectionService.getInstance().addAction(mGetMsgByUserEvent);
    }

    @Override
    public void onClick(View v) {
        
    }

    /**
     * Binds rows straight from the outer mMessageList by position. getItem and getItemId return no
     * real data.
     */
    class MessageAdapter extends BaseAdapter {

        Context mContext;
        private LayoutInflater mInflater;
        
        public MessageAdapter(Context context) {
			super();
			mContext = context;
		    mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {	
			return mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

		    // Rows are recycled. A row is inflated and its TextViews cached in a ViewHolder tag
		    // only when no view is given; a reused view takes its holder back from the tag.
		    if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.profile_list_item_view, null);
	
			    holder = new ViewHolder();
			    holder.message = (TextView) convertView.findViewById(R.id.profile_list_item_message);
			    holder.time_ago = (TextView) convertView.findViewById(R.id.profile_list_item_time_ago);
			    holder.commentCount = (TextView) convertView.findViewById(R.id.profile_list_item_comment_count);
				
			    convertView.setTag(holder);
		    } else {
			    holder = (ViewHolder) convertView.getTag();
		    }
			
		    final PostMessageObject mPostMessage =  mMessageList.get(position);

		    holder.message.setText(mPostMessage.message);
		    holder.time_ago.setText(Utility.timestampToTimeAgo(mPostMessage.timestamp));
		    holder.commentCount.setText(mPostMessage.commentCount);		

			// commentCount is a string. "null" or a count of 0 or less hides it, so "3" shows and
			// "0" hides; any other value must parse as an integer.
			if (mPostMessage.commentCount.compareTo("null") == 0) {
				holder.commentCount.setVisibility(View.GONE);
			} else if (Integer.valueOf(mPostMessage.commentCount) > 0) {
				holder.commentCount.setVisibility(View.VISIBLE);
			} else {
				holder.commentCount.setVisibility(View.GONE);
			}

			// A new listener on every bind captures this row's message, so a recycled view opens
			// the message now at its position. The profile fields come from the view's last
			// values.
			convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {		
						Intent mIntent = new Intent(_context, ReplyMessageActivity.class);			
						mIntent.putExtra("userID", view_userID);
						mIntent.putExtra("userName", view_userName);
						mIntent.putExtra("message", mPostMessage.message);
						mIntent.putExtra("messageID", mPostMessage.messageID);
						mIntent.putExtra("timestamp", mPostMessage.timestamp);
						// lineID comes from the message's own userData, not from the profile
						// header.
						mIntent.putExtra("lineID", mPostMessage.userData.lineID);
						mIntent.putExtra("age", view_age);
						mIntent.putExtra("sex", view_sex);
						mIntent.putExtra("pic", view_pic);
						_context.startActivity(mIntent);
						// Pushes the reply screen in with the slide-left animation pair.
						_context.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);	
					}
				}
			);

			return convertView;
		}

    }

    class ViewHolder {
		TextView message;
		TextView time_ago;
		TextView commentCount;
		ImageView seeMore;
	}

}
