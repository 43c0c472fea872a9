/*
 * Shows one message thread, with the post at the top and its comments below, and lets the user add
 * a comment. When the intent carries a "notify" extra, the whole thread (author fields, text, time
 * and comment list) is fetched by message ID with GetMsgByMsgIDEvent. Otherwise the post's fields
 * come from intent extras and only the comments are fetched, with GetCommentByMsgIDEvent. Every
 * request goes through ConnectionService and is answered in mHttpHandler, which fills the shared
 * header fields and mMessageList and then refreshes the list. ReplyAdapter draws row 0 as a
 * FirstView built from those header fields and every later row from mMessageList.
 */
package com.bellero.costco;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.CommentMessageEvent;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.GetCommentByMsgIDEvent;
import com.bellero.costco.event.GetMsgByMsgIDEvent;
import com.bellero.costco.object.PostMessageObject;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.ui.view.RefreshMoreListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the back button and the post button, and onClick tells
 * them apart by view ID.
 */
public class ReplyMessageActivity extends Activity implements OnClickListener{
	Button backButton;
	RefreshMoreListView mListView;
	EditText mEditText;
	Button mPostButton;
	ReplyAdapter mAdapter;
	/**
	 * The open thread's message ID, read by the restart after an invalid token; each screen sets
	 * it to its own mMsgID when it resumes.
	 */
	public static String msgID;
	/**
	 * Message ID from the "messageID" extra; every request this screen sends carries it.
	 */
	String mMsgID;
	/**
	 * This field and the seven below hold the post's header fields. They come from intent extras,
	 * or from the "messageData" reply, and each FirstView reads them when it is constructed.
	 */
	String userID;
	String userName;
	String sex;
	String age;
	String lineID;
	String pic;
	String message;
	String timestamp;
	/**
	 * Comments shown under the header; the handler clears and refills it on each successful load,
	 * and the adapter reads it directly.
	 */
	ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only whether "notify" is null matters here, since its value is never read.
		String notify = getIntent().getStringExtra("notify");
		mMsgID = getIntent().getStringExtra("messageID");
		this.setContentView(R.layout.activity_reply_message);
		backButton = (Button)findViewById(R.id.back_btn);
		mListView = (RefreshMoreListView)findViewById(R.id.reply_message_listview);
		mPostButton = (Button)findViewById(R.id.reply_message_publich_btn);
		mEditText = (EditText)findViewById(R.id.reply_message_edit_text);
		mPostButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		mAdapter = new ReplyAdapter(this);
		// On this path the adapter is not attached yet; the first GetMsgByMsgIDEvent reply
		// attaches it.
		if(null != notify)
		{
			// A pull here fetches the whole thread again, header included, not just the comments.
			mListView.setonRefreshListener(new RefreshMoreListView.OnRefreshListener() {
			    public void onRefresh() {
			    	GetMsgByMsgIDEvent mGetMsgByMsgIDEvent = 
			    			new GetMsgByMsgIDEvent(mMsgID,ReplyMessageActivity.this);
			    	mGetMsgByMsgIDEvent.setHandler(mHttpHandler);
			    	ConnectionService.getInstance().addAction(mGetMsgByMsgIDEvent);
			    }
			});
			// No load-more footer here either: a failed load attaches the list too.
			mListView.setMoreable(false);
			// The first load is queued directly instead of through the list's refresh.
			GetMsgByMsgIDEvent mGetMsgByMsgIDEvent = new GetMsgByMsgIDEvent(mMsgID,this);
			mGetMsgByMsgIDEvent.setHandler(mHttpHandler);
			ConnectionService.getInstance().addAction(mGetMsgByMsgIDEvent);
		}
		else
		{
			// The header fields are known from the extras, so the adapter can be attached at once.
			userID = getIntent().getStringExtra("userID");
			userName = getIntent().getStringExtra("userName");
			sex = getIntent().getStringExtra("sex");
			age = getIntent().getStringExtra("age");
			lineID = getIntent().getStringExtra("lineID");
			pic = getIntent().getStringExtra("pic");
			message = getIntent().getStringExtra("message");
			timestamp = getIntent().getStringExtra("timestamp");
			mListView.setonRefreshListener(new RefreshMoreListView.OnRefreshListener() {
			    public void onRefresh() {
			    	GetCommentByMsgIDEvent mGetCommentByMsgIDEvent = new GetCommentByMsgIDEvent(mMsgID,ReplyMessageActivity.this);
					mGetCommentByMsgIDEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mGetCommentByMsgIDEvent);
			    }
			});
			mListView.setAdapter(mAdapter);
			mListView.setMoreable(false);
			// The refresh listener is set above before onRefresh is called, and this call is the
			// only load this path starts.
			mListView.onRefresh();
		}
		// Runs on both paths, whether or not an adapter is attached yet.
		mListView.setDivider(this.getResources().getDrawable(R.drawable.bg_list_separator));				
	}
	@Override
	protected void onResume() {
		super.onResume();
		msgID = mMsgID;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		 // Runs after super.onBackPressed so the exit uses the same slide-right animation as the
		 // back button.
		 this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.back_btn:
			ReplyMessageActivity.this.finish();
			this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.reply_message_publich_btn:
			// Empty text is ignored silently; only the length is checked, so a single space
			// (length 1) is still sent.
			if(mEditText.getText().toString().length()>0)
			{
				
					// An account with an empty userName gets a toast and nothing is sent.
					if(UserAccount.getInstance().userName.compareTo("") == 0)
					{
						Toast.makeText(this,getResources().getString(R.string.need_write),Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(this,R.string.sending,Toast.LENGTH_SHORT).show();
						CommentMessageEvent mCommentMessageEvent = new CommentMessageEvent(mEditText.getText().toString(),
								mMsgID,this);
						mCommentMessageEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(mCommentMessageEvent);
						// Stays disabled until the CommentMessageEvent reply arrives, so a second
						// tap can't queue a duplicate comment while one is pending.
						mPostButton.setEnabled(false);
					}
				}
			break;
		default:
			break;
		}
	}
	/**
	 * Routes each reply by comparing getClassName(msg) with each event class's name; a reply
	 * matching none of the three is ignored.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(GetCommentByMsgIDEvent.class.getName())) {
				// Only what == SUCCESS updates the list; any other result leaves the list as it was
				// and only ends the refresh, so a pull can load again.
				if (msg.what == ConnectionEvent.SUCCESS) {
					// The list is replaced, not appended to, so a refresh never duplicates
					// comments.
					mMessageList.clear();
					mMessageList.addAll((ArrayList<PostMessageObject>) msg.obj);
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();

				}
				else
					mListView.onRefreshComplete();
			}
			else if(getClassName(msg).equals(GetMsgByMsgIDEvent.class.getName()))
			{
				// A reply that is not a JSON object comes as a String; it fails like a lost connection.
				if(msg.what == ConnectionEvent.SUCCESS && msg.obj instanceof JSONObject)
				{
					try {
						// Expects messageData{userData{userID, userName, sex, age, lineID, pic},
						// message, creTime, commentList[...]}. A missing key throws and goes to
						// the catch, and fields assigned before the throw keep their new values.
						JSONObject result = ((JSONObject)msg.obj).getJSONObject("messageData");
						userID = result.getJSONObject("userData").getString("userID");
						userName = result.getJSONObject("userData").getString("userName");
						sex = result.getJSONObject("userData").getString("sex");
						age = result.getJSONObject("userData").getString("age");
						lineID = result.getJSONObject("userData").getString("lineID");
						pic = result.getJSONObject("userData").getString("pic");
						message = result.getString("message");
						timestamp = result.getString("creTime");
						// If commentList is missing, the throw comes before clear and the old list
						// stays. A bad entry inside the loop leaves the list partly filled.
						JSONArray ja = result.getJSONArray("commentList");
						mMessageList.clear();
			    		for(int i = 0 ; i<ja.length();i++)
			    		{
			    			JSONObject jo = ja.getJSONObject(i);
			    			PostMessageObject post_message = new PostMessageObject();
			    			// Each comment entry is parsed by PostMessageObject from its own JSON
			    			// object.
			    			post_message.setPostMessage(jo);
			    			mMessageList.add(post_message);
			    		}
						// On success the adapter is attached after the header fields are parsed, so
						// the FirstView shows them.
						mListView.setAdapter(mAdapter);
						mListView.setMoreable(false);
						mAdapter.notifyDataSetChanged();
						mListView.onRefreshComplete();
					} catch (JSONException e) {
						// The adapter is still attached on a parse failure, so the header and any
						// comments already parsed are shown.
						mListView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						mListView.onRefreshComplete();						
						e.printStackTrace();
					}
				}
				else
				{
					// A failed load still attaches the list and ends the refresh, so a pull can
					// load again.
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				}
			}
			else if(getClassName(msg).equals(CommentMessageEvent.class.getName()))
			{
				if(msg.what == ConnectionEvent.SUCCESS)//send message successed
				{
					Toast.makeText(ReplyMessageActivity.this,R.string.send_done,Toast.LENGTH_SHORT).show();
					// On success the box is cleared and the list's refresh runs, using whichever
					// refresh listener onCreate installed.
					mEditText.setText("");
					mListView.onRefresh();
				}
				else
				{
					Toast.makeText(ReplyMessageActivity.this,R.string.send_failed,Toast.LENGTH_SHORT).show();
				}
				// Re-enabled after both success and failure, so a failed send can be retried.
				mPostButton.setEnabled(true);
			}
			}
		};
	/**
	 * Row 0 is the header and rows 1 to n are comments; with 3 comments getCount returns 4, and
	 * with none it still returns 1 for the header.
	 */
	class ReplyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;
		Context _context;
		public ReplyAdapter(
				Context context) {
			mInflater = LayoutInflater.from(context);
			_context = context;
		}
		@Override
		public int getCount() {
			return mMessageList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values, so callers can't use them to look up a
			// comment.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			View newView;
			if(position == 0)
			{
				// The header is built fresh each time and never recycled, so it reflects the
				// header fields as they are at that moment.
				newView = new FirstView(_context);
			}
			else
			{
				ViewHolder viewHolder;
				// A recycled FirstView has no ViewHolder tag, so a comment row given one inflates
				// a new layout instead of calling getTag.
				if ((contentView == null)||(contentView instanceof FirstView)) {
					contentView = mInflater.inflate(R.layout.reply_list_item_view, null);
					viewHolder = new ViewHolder();
					viewHolder.userPic = (PicImageView)contentView.findViewById(R.id.reply_list_item_pic);				
					viewHolder.userName = (TextView)contentView.findViewById(R.id.reply_list_item_user_name);
					viewHolder.message = (TextView)contentView.findViewById(R.id.reply_list_item_message);
					viewHolder.time_ago = (TextView)contentView.findViewById(R.id.reply_list_item_time_ago);
					viewHolder.line = (ImageView)contentView.findViewById(R.id.reply_list_item_time_lineID);
					contentView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) contentView.getTag();
				}
				// Row positions sit one past list indexes: row 1 shows mMessageList[0].
				final PostMessageObject mPostMessage = mMessageList.get(position-1);
				// These final copies are captured by the avatar's click listener, so it opens the
				// profile of this row's author.
				final String userID = mMessageList.get(position-1).userData.userID;
				final String userName = mMessageList.get(position-1).userData.userName;
				final String sex = mMessageList.get(position-1).userData.sex;
				final String lineID = mMessageList.get(position-1).userData.lineID;
				final String age = mMessageList.get(position-1).userData.age;
				final String pic = mMessageList.get(position-1).userData.pic;
				
				viewHolder.userName.setText(mMessageList.get(position-1).userData.userName);
				viewHolder.message.setText(mMessageList.get(position-1).content);
				viewHolder.time_ago.setText(Utility.timestampToTimeAgo(mMessageList.get(position-1).timestamp));
				// The avatar is reset to the default image on every bind, so a recycled row
				// doesn't keep the previous user's picture.
				viewHolder.userPic.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_list_avatar));
				// A pic of "null" or empty takes setNullPic; any other value is passed to setPic.
				if((mMessageList.get(position-1).userData.pic.compareTo("null")) != 0 
						&& (mMessageList.get(position-1).userData.pic.compareTo("")) != 0 )
				{
					viewHolder.userPic.setPic(mMessageList.get(position-1).userData.pic);
				}
				else
				{
					viewHolder.userPic.setNullPic();
				}
				// A new listener is set on each bind, replacing the one a recycled row carried.
				viewHolder.userPic.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent mIntent = new Intent(_context,WatchProfileActivity.class);
						mIntent.putExtra("userID", userID);
						mIntent.putExtra("userName", userName);
						mIntent.putExtra("sex", sex);
						mIntent.putExtra("lineID", lineID);
						mIntent.putExtra("age", age);
						mIntent.putExtra("pic", pic);
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});
				// The button shows only when lineID is neither "null" nor empty. The else branch
				// hides it, so a recycled row never keeps a visible button from an earlier user.
				if(mMessageList.get(position-1).userData.lineID.compareTo("null") != 0 
						&& mMessageList.get(position-1).userData.lineID.compareTo("") != 0)
				{
					viewHolder.line.setVisibility(View.VISIBLE);
					viewHolder.line.setOnClickListener(new OnClickListener() {
						
						@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
						@Override
						public void onClick(View view) {
							try {
								// Below API 11 the old android.text.ClipboardManager is used; from
								// API 11 the content ClipboardManager takes a ClipData.
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
								{
							    ClipboardManager clipboard = (ClipboardManager) 
										getSystemService(Context.CLIPBOARD_SERVICE);
							    clipboard.setText(mPostMessage.userData.lineID);
								}
								else
								{
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
											getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("text label",mPostMessage.userData.lineID);
									clipboard.setPrimaryClip(clip);
								}
							    // The dialog opens only after the copy succeeds. Its positive
							    // button launches component cn in a new task, and its negative
							    // button just cancels.
							    AlertDialog.Builder adb=new AlertDialog.Builder(ReplyMessageActivity.this);
			 					adb.setTitle("");
			 					adb.setMessage(getResources().getString(R.string.copy_message));
			 					adb.setPositiveButton(getResources().getString(R.string.open_line_now), new DialogInterface.OnClickListener() {

			 					    public void onClick(DialogInterface dialog, int which) {
			 					        Intent intent = new Intent(Intent.ACTION_MAIN);
			 					        intent.addCategory(Intent.CATEGORY_LAUNCHER);
			 				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			 				            ComponentName cn = new ComponentName("jp.naver.line.android","jp.naver.line.android.activity.SplashActivity");

			 				            intent.setComponent(cn);
			 				            startActivity(intent);
			 					    }
			 					});

			 					adb.setNegativeButton(getResources().getString(R.string.not_open_line), new DialogInterface.OnClickListener() {
			 					    public void onClick(DialogInterface dialog, int which) {
			 					dialog.cancel();
			 					    }
			 					  });
			 					  
			 					adb.show();
							}
							catch(Exception e)
							{
								Toast.makeText(ReplyMessageActivity.this, 
										"Can't find the Line Application", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				else
				{
					viewHolder.line.setVisibility(View.GONE);
				}
				newView = contentView;
			}
			return newView;
		}
		}
	
	/**
	 * Header row for the post, filled from the activity's header fields when it is constructed. A
	 * later parse doesn't change an existing FirstView, but getView builds a new one each time row
	 * 0 is drawn.
	 */
	public class FirstView extends RelativeLayout
	{
		public ImageView mLine;
		public PicImageView mPic;
		public TextView mUserName;
		public TextView mMessage;	
		public TextView mTimestamp;	
		public String mUserID;
		public FirstView(Context context){
			super(context);
			LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.reply_list_first_item_view,this,true);
			mPic = (PicImageView)findViewById(R.id.reply_list_first_item_pic);
			mLine = (ImageView)findViewById(R.id.reply_list_first_item_line);
			mUserName = (TextView)findViewById(R.id.reply_list_first_item_user_name);
			mMessage = (TextView)findViewById(R.id.reply_list_first_item_message);
			mTimestamp = (TextView)findViewById(R.id.reply_list_first_item_time_ago);
			// A snapshot taken at construction; the avatar click below reads the activity's userID
			// as it is at click time, not this field.
			mUserID = userID;
			mUserName.setText(userName);
			mMessage.setText(message);
			// Unlike the comment rows, pic is passed to setPic without checking for "null" or
			// empty.
			mPic.setPic(pic);
			mTimestamp.setText(Utility.timestampToTimeAgo(timestamp));
			// The profile intent uses the activity's header fields, so it carries whatever author
			// data was loaded last.
			mPic.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No profile to open while the post's author is not read yet.
					if(userID == null)
						return;
					Intent mIntent = new Intent(ReplyMessageActivity.this,WatchProfileActivity.class);
					mIntent.putExtra("userID", userID);
					mIntent.putExtra("userName", userName);
					mIntent.putExtra("sex", sex);
					mIntent.putExtra("lineID", lineID);
					mIntent.putExtra("age", age);
					mIntent.putExtra("pic", pic);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			});
			// Same visibility rule as the comment rows, applied to the post author's ID; an author
			// not read yet (null) has none either.
			if(lineID != null && lineID.compareTo("null") != 0 && lineID.compareTo("") != 0)
			{
			mLine.setVisibility(View.VISIBLE);
			mLine.setOnClickListener(new OnClickListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
				@Override
				public void onClick(View v) {
					try {
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						{
					    ClipboardManager clipboard = (ClipboardManager) 
								getSystemService(Context.CLIPBOARD_SERVICE);
					    // Copies the activity's lineID as it is at click time.
					    clipboard.setText(lineID);
						}
						else
						{
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
									getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("text label",lineID);
							clipboard.setPrimaryClip(clip);
						}
					AlertDialog.Builder adb=new AlertDialog.Builder(ReplyMessageActivity.this);
					adb.setTitle("");
					adb.setMessage(getResources().getString(R.string.copy_message));
					adb.setPositiveButton(getResources().getString(R.string.open_line_now), new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int which) {
					        Intent intent = new Intent(Intent.ACTION_MAIN);
					        intent.addCategory(Intent.CATEGORY_LAUNCHER);
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				            ComponentName cn = new ComponentName("jp.naver.line.android","jp.naver.line.android.activity.SplashActivity");

				            intent.setComponent(cn);
				            startActivity(intent);
					    }
					});

					adb.setNegativeButton(getResources().getString(R.string.not_open_line), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					    }
					  });
					  
					adb.show();
					}
					catch(Exception e)
					{
						Toast.makeText(ReplyMessageActivity.this, 
								"Can't find the Line Application", Toast.LENGTH_SHORT).show();
					}
				}
			});
			}
			else
			{
				mLine.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Caches one comment row's child views and is stored as the row's tag, so a recycled row skips
	 * the findViewById lookups.
	 */
	public class ViewHolder {
		ImageView line;
		PicImageView userPic;
		TextView userName;
		TextView message;
		TextView time_ago;
	}
	
}
