/*
 * Shows one post, with its comments, for the messageID passed in the starting Intent, and lets the
 * user add a reply. onCreate and each pull-down refresh queue a GetMsgByMsgIDEvent on
 * ConnectionService. mHttpHandler gets the result, fills the author fields and mMessageList, then
 * attaches ReplyAdapter to the list. The adapter draws row 0 as a FirstView header built from
 * those author fields, and draws every later row from mMessageList shifted by one. Sending a reply
 * queues a CommentMessageEvent, and its result comes back through the same handler.
 */
package com.bellero.costco;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
 * Only the post's author and text live in the outer fields; its comments live in mMessageList, and
 * both are written only by mHttpHandler.
 */
public class ReplyMessageWithNotifyActivity extends Activity implements View.OnClickListener {
	Button backButton;
	RefreshMoreListView mListView;
	ReplyAdapter mAdapter;
	/**
	 * Holds comments only; entry i is drawn at list row i + 1, because row 0 is the post itself.
	 */
	ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
	EditText mEditText;
	Button mPostButton;

	/**
	 * Read once from the "messageID" extra and reused for every load and reply; it is passed on
	 * as-is even when the extra is absent.
	 */
	String msgID;

	/**
	 * The post author's data and the post text stay null until the first successful load;
	 * FirstView and its click handlers read them.
	 */
	String userID;
	String userName;
	String sex;
	String age;
	String lineID;
	String pic;
	String message;
	String timestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = this.getIntent();
		msgID = mIntent.getStringExtra("messageID");
		// The layout must be set before any findViewById below, or those calls find nothing.
		setContentView(R.layout.activity_reply_message);

		backButton = (Button) findViewById(R.id.back_btn);
		mListView = (RefreshMoreListView) findViewById(R.id.reply_message_listview);
		mPostButton = (Button) findViewById(R.id.reply_message_publich_btn);
		mEditText = (EditText) findViewById(R.id.reply_message_edit_text);

		mPostButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		mListView.setDivider(getResources().getDrawable(R.drawable.bg_list_separator));
		// A pull-down refresh requests the same msgID again, and the result lands in mHttpHandler
		// like the first load.
		mListView.setonRefreshListener(new RefreshMoreListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				GetMsgByMsgIDEvent mGetMsgByMsgIDEvent = new GetMsgByMsgIDEvent(msgID, ReplyMessageWithNotifyActivity.this);
				mGetMsgByMsgIDEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mGetMsgByMsgIDEvent);
			}
		});

		// The adapter is created here but attached only in mHttpHandler, so no row is drawn before
		// a response arrives.
		mAdapter = new ReplyAdapter(this);
		// The comment list arrives whole in one response, so only pull-down refresh is enabled and
		// the load-more footer is off.
		mListView.setMoreable(false);

		// 取得訊息(資料)
		GetMsgByMsgIDEvent mGetMsgByMsgIDEvent = new GetMsgByMsgIDEvent(msgID, ReplyMessageWithNotifyActivity.this);
		// Without this handler nothing would receive the result, and the list would stay empty.
		mGetMsgByMsgIDEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetMsgByMsgIDEvent);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; the transition call after it replaces the default exit
		// animation with the same one the back button uses.
		super.onBackPressed();
		// Animation
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// 回覆
		case R.id.reply_message_publich_btn:
			// An empty input does nothing at all: no toast and no request.
			if (mEditText.getText().toString().length() > 0) {
				// An empty userName in UserAccount blocks sending and shows the need_write prompt
				// instead.
				if (UserAccount.getInstance().userName.compareTo("") == 0) {
					Toast.makeText(this, getResources().getString(R.string.need_write), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.sending, Toast.LENGTH_SHORT).show();
					CommentMessageEvent mCommentMessageEvent = new CommentMessageEvent(mEditText.getText().toString(), msgID, ReplyMessageWithNotifyActivity.this);
					mCommentMessageEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mCommentMessageEvent);
					// The button stays disabled until the CommentMessageEvent result re-enables it
					// in mHttpHandler, so one tap sends at most one comment at a time.
					mPostButton.setEnabled(false);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rows are built from the outer mMessageList and the author fields, so the adapter has no data
	 * of its own.
	 */
	class ReplyAdapter extends BaseAdapter {
		Context _context;
		LayoutInflater mInflater;

		public ReplyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			_context = context;
		}

		@Override
		public int getCount() {
			// Adds one row for the header, so the post shows even with no comments; for example, 3
			// comments give 4 rows, and rows 1 to 3 map to indices 0 to 2.
			return mMessageList.size() + 1;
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
			View view;
			// The header is built anew on each call and is not recycled, so it always shows the
			// author fields as they are at that moment.
			if (position == 0) {
				view = new FirstView(_context);
			} else {
				// holder可以幫助我們暫時儲存Row當中使用的物件(元件)
				ViewHolder holder;
				// A recycled FirstView has another layout and no ViewHolder tag, so a fresh
				// comment row is inflated in its place.
				if (convertView == null || convertView instanceof FirstView) {
					convertView = mInflater.inflate(R.layout.reply_list_item_view, null);
					holder = new ViewHolder();
					holder.userPic = (PicImageView) convertView.findViewById(R.id.reply_list_item_pic);
					holder.userName = (TextView) convertView.findViewById(R.id.reply_list_item_user_name);
					holder.message = (TextView) convertView.findViewById(R.id.reply_list_item_message);
					holder.time_ago = (TextView) convertView.findViewById(R.id.reply_list_item_time_ago);
					holder.line = (ImageView) convertView.findViewById(R.id.reply_list_item_time_lineID);
					convertView.setTag(holder); // 將holder與convertView綁定在一起
				} else {
					holder = (ViewHolder) convertView.getTag(); // 從convertView中取出所綁定的holder
				}

				// Shifts by one to skip the header row.
				final PostMessageObject mPostMessage = mMessageList.get(position - 1);
				// These final copies are captured by the avatar click listener below, so it opens
				// the profile of this row's user.
				final String userID = mPostMessage.userData.userID;
				final String userName = mPostMessage.userData.userName;
				final String sex = mPostMessage.userData.sex;
				final String lineID = mPostMessage.userData.lineID;
				final String age = mPostMessage.userData.age;
				final String pic = mPostMessage.userData.pic;

				holder.userName.setText(mPostMessage.userData.userName);
				holder.message.setText(mPostMessage.content);
				holder.time_ago.setText(Utility.timestampToTimeAgo(mPostMessage.timestamp));
				// The avatar is reset to the placeholder before the check below, so a recycled row
				// does not keep the last user's image.
				holder.userPic.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_list_avatar));

				// A pic equal to the text "null" or to an empty string counts as no picture.
				if (mPostMessage.userData.pic.compareTo("null") != 0 && mPostMessage.userData.pic.compareTo("") != 0) {
					holder.userPic.setPic(mPostMessage.userData.pic);
				} else {
					holder.userPic.setNullPic();
				}

				// The listener is set again on each bind, so a recycled row opens the profile of
				// its current user.
				holder.userPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mIntent = new Intent(_context, WatchProfileActivity.class);
						mIntent.putExtra("userID", userID);
						mIntent.putExtra("userName", userName);
						mIntent.putExtra("sex", sex);
						mIntent.putExtra("lineID", lineID);
						mIntent.putExtra("age", age);
						mIntent.putExtra("pic", pic);
						startActivity(mIntent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});

				// LINE
				if (mPostMessage.userData.lineID.compareTo("null") != 0 && mPostMessage.userData.lineID.compareTo("") != 0) {
					// Visibility is set on both branches, since a recycled row may still carry the
					// state of another user.
					holder.line.setVisibility(View.VISIBLE);
					// Copies the ID to the clipboard, using android.text.ClipboardManager below
					// Honeycomb and ClipData from Honeycomb on, then asks whether to open the app
					// named in the ComponentName.
					holder.line.setOnClickListener(new View.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onClick(View v) {
							try {
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
									@SuppressWarnings("deprecation")
									ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									clipboard.setText(mPostMessage.userData.lineID);
								} else {
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									android.content.ClipData clip = android.content.ClipData.newPlainText("text label", mPostMessage.userData.lineID);
									clipboard.setPrimaryClip(clip);
								}
								new AlertDialog.Builder(ReplyMessageWithNotifyActivity.this).setTitle("").setMessage(getResources().getString(R.string.copy_message))
										.setPositiveButton(getResources().getString(R.string.open_line_now), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Starts that app's launcher activity by explicit
												// component, with FLAG_ACTIVITY_NEW_TASK so it opens
												// in its own task.
												Intent intent = new Intent(Intent.ACTION_MAIN);
												intent.addCategory(Intent.CATEGORY_LAUNCHER);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												ComponentName cn = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
												intent.setComponent(cn);
												startActivity(intent);
											}
										}).setNegativeButton(getResources().getString(R.string.not_open_line), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.cancel();
											}
										}).show();
							} catch (Exception e) {
								Toast.makeText(ReplyMessageWithNotifyActivity.this, "Can't find the Line Application", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					// GONE removes the icon from the layout, so a user without an ID shows no gap.
					holder.line.setVisibility(View.GONE);
				}

				view = convertView;
			}
			return view;
		}
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById calls.
	 */
	public class ViewHolder {
		PicImageView userPic;
		TextView userName;
		TextView message;
		TextView time_ago;
		ImageView line;
	}

	/**
	 * Draws the post itself as row 0, reading the outer activity's author fields, which a
	 * successful load fills before the adapter is attached.
	 */
	public class FirstView extends RelativeLayout {
		public PicImageView mPic;
		public ImageView mLine;
		public TextView mUserName;
		public TextView mMessage;
		public TextView mTimestamp;
		public String mUserID;

		public FirstView(Context context) {
			super(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.reply_list_first_item_view, this, true);

			mPic = (PicImageView) findViewById(R.id.reply_list_first_item_pic);
			mLine = (ImageView) findViewById(R.id.reply_list_first_item_line);
			mUserName = (TextView) findViewById(R.id.reply_list_first_item_user_name);
			mMessage = (TextView) findViewById(R.id.reply_list_first_item_message);
			mTimestamp = (TextView) findViewById(R.id.reply_list_first_item_time_ago);

			// userID here is the outer field; it is copied when the header is built and is not
			// updated afterwards.
			mUserID = userID;

			mUserName.setText(userName);
			mMessage.setText(message);
			
			// Unlike comment rows, the header passes pic to setPic with no check for "null" or an
			// empty string.
			mPic.setPic(pic);
			mTimestamp.setText(Utility.timestampToTimeAgo(timestamp));

			

			// The listener reads the outer fields when tapped, not when built, so it opens the
			// author as last loaded.
			mPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// No profile to open while the post's author is not read yet.
					if (ReplyMessageWithNotifyActivity.this.userID == null)
						return;
					Intent mIntent = new Intent(ReplyMessageWithNotifyActivity.this, WatchProfileActivity.class);
					mIntent.putExtra("userID", ReplyMessageWithNotifyActivity.this.userID);
					mIntent.putExtra("userName", ReplyMessageWithNotifyActivity.this.userName);
					mIntent.putExtra("sex", ReplyMessageWithNotifyActivity.this.sex);
					mIntent.putExtra("lineID", ReplyMessageWithNotifyActivity.this.lineID);
					mIntent.putExtra("age", ReplyMessageWithNotifyActivity.this.age);
					mIntent.putExtra("pic", ReplyMessageWithNotifyActivity.this.pic);
					startActivity(mIntent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});

			
			
			// LINE: an author not read yet (null) has no ID to copy.
			if (lineID != null && lineID.compareTo("null") != 0 && lineID.compareTo("") != 0) {
				// Here lineID is the outer field, and the click handler reads it when tapped.
				mLine.setVisibility(View.VISIBLE);
				mLine.setOnClickListener(new OnClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onClick(View v) {
						try {
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
								@SuppressWarnings("deprecation")
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(lineID);
							} else {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								android.content.ClipData clip = android.content.ClipData.newPlainText("text label", lineID);
								clipboard.setPrimaryClip(clip);
							}

							// Follows the same copy-then-ask flow as the comment rows.
							new AlertDialog.Builder(ReplyMessageWithNotifyActivity.this).setTitle("").setMessage(getResources().getString(R.string.copy_message))
									.setPositiveButton(getResources().getString(R.string.open_line_now), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent intent = new Intent(Intent.ACTION_MAIN);
											intent.addCategory(Intent.CATEGORY_LAUNCHER);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											ComponentName cn = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
											intent.setComponent(cn);
											startActivity(intent);
										}
									}).setNegativeButton(getResources().getString(R.string.not_open_line), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									}).show();

						} catch (Exception e) {
							Toast.makeText(ReplyMessageWithNotifyActivity.this, "Can't find the Line Application", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				// Without the ID, the icon is removed from the layout.
				mLine.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Receives the results of both event types this activity queues, GetMsgByMsgIDEvent and
	 * CommentMessageEvent.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Results are routed by the class name of the event that produced them. A load that
			// failed (any other code, or a reply that is not a JSON object) leaves the list as it was.
			if (this.getClassName(msg).equals(GetMsgByMsgIDEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS && msg.obj instanceof JSONObject) {
					try {
						// 連線成功
						JSONObject result = (JSONObject) msg.obj;
						// Any missing key throws JSONException and skips the rest of the try, and
						// fields set before the throw keep their new values; for example, if
						// commentList is missing, the author and message are updated, but
						// mMessageList is left uncleared because clear runs after getJSONArray.
						JSONObject messageData = result.getJSONObject("messageData");
						userID = messageData.getJSONObject("userData").getString("userID");
						userName = messageData.getJSONObject("userData").getString("userName");
						sex = messageData.getJSONObject("userData").getString("sex");
						age = messageData.getJSONObject("userData").getString("age");
						lineID = messageData.getJSONObject("userData").getString("lineID");
						pic = messageData.getJSONObject("userData").getString("pic");
						
						message = messageData.getString("message");
						timestamp = messageData.getString("creTime");

						JSONArray ja = messageData.getJSONArray("commentList");
						// Clearing before the refill makes a refresh replace the comments rather
						// than append a second copy.
						mMessageList.clear();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							PostMessageObject post_message = new PostMessageObject();
							post_message.setPostMessage(jo);
							mMessageList.add(post_message);
						}

						// The adapter is attached only once a response arrives, so on success the
						// header row's FirstView is built after the userID, userName, message, pic
						// and lineID fields have been filled. Re-attaching on every response also
						// rebuilds the rows from scratch.
						ReplyMessageWithNotifyActivity.this.mListView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						// Ends the pull-down refresh state so the user can pull again.
						ReplyMessageWithNotifyActivity.this.mListView.onRefreshComplete();
					} catch (JSONException e) {
						// A parse failure still attaches the adapter and ends the refresh, showing
						// whatever data is already in place.
						ReplyMessageWithNotifyActivity.this.mListView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						ReplyMessageWithNotifyActivity.this.mListView.onRefreshComplete();
						e.printStackTrace();
					}
				} else {
					// The list is attached and the refresh ended all the same, so a pull can load again.
					ReplyMessageWithNotifyActivity.this.mListView.setAdapter(mAdapter);
					ReplyMessageWithNotifyActivity.this.mListView.onRefreshComplete();
				}
			} else if (this.getClassName(msg).equals(CommentMessageEvent.class.getName())) {
				if (msg.what == ConnectionEvent.SUCCESS) {
					// On success, the input is cleared and a list refresh starts, so the new
					// comment is loaded with the rest.
					Toast.makeText(ReplyMessageWithNotifyActivity.this, R.string.send_done, Toast.LENGTH_SHORT).show();
					mEditText.setText("");
					mListView.onRefresh();
				} else {
					Toast.makeText(ReplyMessageWithNotifyActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
				}
				// Runs after both success and failure, so the user can always send again once a
				// result comes back.
				mPostButton.setEnabled(true);
			}
		}
	};

}
