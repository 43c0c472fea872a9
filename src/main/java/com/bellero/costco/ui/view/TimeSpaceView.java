/*
 * Shows a list of room messages in a RefreshMoreListView. getInstance hands out one shared view
 * per Activity and keeps the latest Activity in the static _context, which the queued requests and
 * the row clicks use. refresh queues a first-page GetLineSpaceEvent, and the footer's more
 * listener queues a page that starts after the last message held. Both results come back to
 * mHttpHandler, which replaces or extends mMessageList and decides whether the footer may load
 * more. The adapter draws rows straight from mMessageList. A tap on a row opens its thread, and a
 * tap on its picture opens the author's profile.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellero.costco.R;
import com.bellero.costco.ReplyMessageActivity;
import com.bellero.costco.WatchProfileActivity;
import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.GetLineSpaceEvent;
import com.bellero.costco.object.MyLocation;
import com.bellero.costco.object.PostMessageObject;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;

import java.util.ArrayList;

/**
 * The messages of the room at the saved place, newest first, with pull to refresh and "more"
 * pages.
 */
public class TimeSpaceView extends RelativeLayout {

    /**
     * Page size of a "more" request; a shorter page means nothing is left to load.
     */
    public static final int MESSAGE_AMOUNT = 20;

    /**
     * Inflated from view_timespace, not built in code.
     */
    RefreshMoreListView                 mListView;
    /**
     * Shared by the handler, the more listener and the adapter; only the handler changes it.
     */
    ArrayList<PostMessageObject>        mMessageList = new ArrayList<PostMessageObject>();
    MessageAdapter                      mAdapter;
    /**
     * Static, so every instance starts activities and requests with the Activity last passed to
     * getInstance.
     */
    static Activity                     _context;
    static TimeSpaceView                mTimeSpaceView;

    EventHandler mHttpHandler = new EventHandler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Only successful GetLineSpaceEvent results change anything; other messages are
            // ignored.
            if(getClassName(msg).equals(GetLineSpaceEvent.class.getName())){
                if(msg.what == ConnectionEvent.SUCCESS){
                    // Elements are PostMessageObject, as the adapter reads them.
                    ArrayList<PostMessageObject> mPage = (ArrayList<PostMessageObject>) msg.obj;
                    // arg1 0 is a first page (replaces the list), 1 a "more" page (appended).
                    if(msg.arg1==0){
                        mMessageList.clear();
                        // Only a first-page result ends the header's refreshing state.
                        mListView.onRefreshComplete();
                    }
                    mMessageList.addAll(mPage);
                    mAdapter.notifyDataSetChanged();
                    // For example, a 20-message page leaves the footer ready for more, while a
                    // 7-message page shows "no more".
                    if(mPage.size() >= MESSAGE_AMOUNT){
                        // This is the only place the footer becomes visible; nothing here hides it
                        // again.
                        mListView.setMoreable(true);
                        mListView.onMoreComplete(true);
                    }else{
                        mListView.onMoreComplete(false);
                    }
                    // Saves the room the server named, as MainActivity.onResume reads it back.
                    Utility.setMyLocation(_context, MyLocation.getInstance());
                }
            }
        }
    };

    /**
     * Same shared-instance pattern as the other tab views: `_context` follows the latest caller, and
     * another Activity gets a view of its own.
     */
    public static TimeSpaceView getInstance(Activity context){
        _context = context;
        // The same Activity gets the same view back, so its list and scroll position survive.
        if(mTimeSpaceView==null || mTimeSpaceView.getContext()!=context)
            mTimeSpaceView = new TimeSpaceView(context);
        return mTimeSpaceView;
    }

    public TimeSpaceView(Context context) {
        super(context);

        LayoutInflater mLayoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.view_timespace, this, true);

        mListView = (RefreshMoreListView) findViewById(R.id.view_timespace_listview);
        mListView.setDivider(getResources().getDrawable(R.drawable.bg_list_separator));

        mListView.setonRefreshListener(new RefreshMoreListView.OnRefreshListener() {
            // Both a pull and a direct onRefresh call on the list end up here.
            public void onRefresh() {
                refresh();
            }
        });

        mListView.setOnMoreListener(new RefreshMoreListView.onMoreListener() {
            public void onMore() {
                // skip is the messageID of the last message held.
                GetLineSpaceEvent mGetLineSpaceEvent = new GetLineSpaceEvent(MyLocation.getInstance(),
                        mMessageList.get(mMessageList.size()-1).messageID, MESSAGE_AMOUNT, _context);
                // More pages use the same handler as first pages and are told apart by arg1.
                mGetLineSpaceEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(mGetLineSpaceEvent);
            }
        });

        mAdapter = new MessageAdapter(context);
        mListView.setAdapter(mAdapter);
        // "more" appears once a full page has arrived.
        mListView.setMoreable(false);
    }

    /**
     * Queues the first-page request for the saved place; the result arrives through mHttpHandler.
     */
    public void refresh(){
        // This constructor takes no skip ID or count, so it asks for a first page.
        GetLineSpaceEvent mGetLineSpaceEvent = new GetLineSpaceEvent(MyLocation.getInstance(), _context);
        mGetLineSpaceEvent.setHandler(mHttpHandler);
        ConnectionService.getInstance().addAction(mGetLineSpaceEvent);
    }

    class MessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MessageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read mMessageList directly, so neither item nor ID lookup is used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflated rows keep their views in a ViewHolder tag, so a recycled row skips
            // findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.timespace_list_item_view, null);

                holder = new ViewHolder();
                holder.userPic = (PicImageView) convertView.findViewById(R.id.timespace_list_item_pic);
                holder.userName = (TextView) convertView.findViewById(R.id.timespace_list_item_user_name);
                holder.message = (TextView) convertView.findViewById(R.id.timespace_list_item_message);
                holder.time_ago = (TextView) convertView.findViewById(R.id.timespace_list_item_time_ago);
                holder.replyCount = (TextView) convertView.findViewById(R.id.timespace_list_item_reply_count);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Captured as finals for the click listeners, which are set again on each bind so a
            // recycled row opens its current message.
            final PostMessageObject mPostMessage = mMessageList.get(position);
            final String userID = mPostMessage.userData.userID;
            final String userName = mPostMessage.userData.userName;
            final String sex = mPostMessage.userData.sex;
            final String lineID = mPostMessage.userData.lineID;
            final String age = mPostMessage.userData.age;
            final String pic = mPostMessage.userData.pic;

            holder.userName.setText(userName);
            holder.message.setText(mPostMessage.message);
            holder.time_ago.setText(Utility.timestampToTimeAgo(mPostMessage.timestamp));

            // Placeholder first, so a recycled row never shows the previous author's picture.
            holder.userPic.setImageDrawable(getResources().getDrawable(R.drawable.bg_list_avatar));
            // Both "null" and "" show the no-picture state.
            if (pic.compareTo("null") != 0 && pic.compareTo("") != 0) {
                holder.userPic.setPic(pic);
            } else {
                holder.userPic.setNullPic();
            }

            holder.replyCount.setText(mPostMessage.commentCount);
            // "null" and counts of 0 or less hide the count; for example, "3" shows "3".
            if (mPostMessage.commentCount.compareTo("null") == 0) {
                holder.replyCount.setVisibility(View.GONE);
            } else if (Integer.valueOf(mPostMessage.commentCount) > 0) {
                holder.replyCount.setVisibility(View.VISIBLE);
            } else {
                holder.replyCount.setVisibility(View.GONE);
            }

            // The picture opens the author's profile, while the rest of the row opens the thread.
            holder.userPic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(_context, WatchProfileActivity.class);
                    mIntent.putExtra("userID", userID);
                    mIntent.putExtra("userName", userName);
                    mIntent.putExtra("sex", sex);
                    mIntent.putExtra("lineID", lineID);
                    mIntent.putExtra("age", age);
                    mIntent.putExtra("pic", pic);
                    _context.startActivity(mIntent);
                    _context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(_context, ReplyMessageActivity.class);
                    mIntent.putExtra("userID", userID);
                    mIntent.putExtra("userName", userName);
                    mIntent.putExtra("message", mPostMessage.message);
                    mIntent.putExtra("messageID", mPostMessage.messageID);
                    mIntent.putExtra("timestamp", mPostMessage.timestamp);
                    mIntent.putExtra("lineID", lineID);
                    mIntent.putExtra("age", age);
                    mIntent.putExtra("sex", sex);
                    mIntent.putExtra("pic", pic);
                    _context.startActivity(mIntent);
                    _context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            return convertView;
        }
    }

    /**
     * One per inflated row, kept in its tag.
     */
    class ViewHolder {
        PicImageView userPic;
        TextView userName;
        TextView message;
        TextView time_ago;
        TextView replyCount;
    }

}
