/*
 * Lets the user edit their profile fields and picture, then save them to the server. onCreate
 * fills the form from the UserAccount singleton, and the birthday and sex dialogs keep their picks
 * in mAge and mSexValue. A picked picture is decoded at a reduced size and written out by
 * ImageStore, which posts message 0 to mFileHandler; only then does mFile point at it. Save copies
 * the form into UserAccount and takes one of two paths. With a picture, FileUploadModule reports
 * progress to mFileHandler and is followed by a GetUserInfoEvent. Without one, an
 * UpdateUserInfoEvent is queued. Both paths end in mHttpHandler, which calls saveDone or
 * saveFailed.
 */
package com.bellero.costco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.FileUploadModule;
import com.bellero.costco.event.GetUserInfoEvent;
import com.bellero.costco.event.UpdateUserInfoEvent;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.pic.ImageOptions;
import com.bellero.costco.pic.ImageStore;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in user's profile. On a successful save it finishes with RESULT_OK, which
 * MainActivity uses to refresh the profile tab from UserAccount.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	Button backButton;
	Button saveButton;
	PicImageView mPic;
	EditText mUserName, mLineID;
	TextView mBirthday, mSex, mWeb;
	CheckBox mAgree;
	/**
	 * Birth time in epoch seconds as a string, or "" for none; only setBirthday writes it.
	 */
	String mAge;
	/**
	 * "1", "2" or "3", matching the order of the names array in setSex.
	 */
	String mSexValue;
	/**
	 * The reduced bitmap from the last pick; it is shown only when ImageStore reports the file
	 * written.
	 */
	Bitmap mBitmap;
	/**
	 * The stored picture to upload; null while no picture is chosen. FileUploadModule deletes the
	 * file after each attempt, so it is cleared when the upload ends.
	 */
	File mFile;
	// The file ImageStore is writing; it becomes mFile once ImageStore reports it written.
	File mStoredFile;
	/**
	 * Reset before each upload, set by the over-limit message, and read when the upload finishes.
	 */
	boolean isUploadFailed = false;
	/**
	 * A new dialog is made for each upload and dismissed on MSG_FILE_UPDATE_FINISH.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Routes each result by the class name of the event that sent it, so one handler serves both
	 * server calls.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(UpdateUserInfoEvent.class.getName())) {
				// UpdateUserInfoEvent is the path taken when no picture was chosen.
				if (msg.what == ConnectionEvent.SUCCESS)
					saveDone();
				else
					saveFailed();
			} else if (getClassName(msg).equals(GetUserInfoEvent.class.getName())) {
				// GetUserInfoEvent only follows an upload that finished without the over-limit
				// error.
				if (msg.what == ConnectionEvent.SUCCESS) {
					try {
						JSONObject result = new JSONObject((String) msg.obj);
						// The reply is expected as result.userData.pic; any missing key throws
						// JSONException.
						JSONObject user = result.getJSONObject("result").getJSONObject("userData");
						// A "null" string leaves UserAccount.pic unchanged instead of storing that
						// text.
						if (user.getString("pic").compareTo("null") != 0)
							UserAccount.getInstance().pic = user.getString("pic");
					} catch (JSONException e) {
						// A reply that cannot be parsed still ends in saveDone, because the upload
						// itself has finished; only UserAccount.pic keeps its old value.
						e.printStackTrace();
					}
					saveDone();
				} else
					saveFailed();
			}
			super.dispatchMessage(msg);
		}
	};

	// Messages from ImageStore (0: picture written) and from FileUploadModule.
	Handler mFileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// mFile is set only here, so a save tapped before the write finishes goes out
				// without the picture.
				mPic.setEditImageView(mBitmap);
				mFile = mStoredFile;
				break;
			case FileUploadModule.MSG_FILE_UPDATING:
				// arg2 is used as the maximum and arg1 as the current progress.
				mProgressDialog.setMax(msg.arg2);
				mProgressDialog.setProgress(msg.arg1);
				break;
			case FileUploadModule.MSG_ERROR_FILE_OVER_LIMITER:
				// This only marks the failure; the dialog stays up until the finish message.
				isUploadFailed = true;
				break;
			case FileUploadModule.MSG_FILE_UPDATE_FINISH:
				// The finish message comes after failure and success alike, so cleanup happens
				// here for both.
				mProgressDialog.dismiss();
				// Once cleared, a retry after a failure sends only the profile fields unless a new
				// picture is picked.
				mFile = null;
				if (isUploadFailed) {
					saveFailed();
				} else {
					// Reads the user again so UserAccount.pic gets the uploaded file's ID.
					GetUserInfoEvent mGetUserInfoEvent = new GetUserInfoEvent(UserAccount.getInstance().userID, SettingActivity.this);
					mGetUserInfoEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mGetUserInfoEvent);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		backButton = (Button) findViewById(R.id.back_btn);
		saveButton = (Button) findViewById(R.id.profile_setting_save);
		mPic = (PicImageView) findViewById(R.id.setting_profile_pic);
		mUserName = (EditText) findViewById(R.id.setting_profile_displayName);
		mBirthday = (TextView) findViewById(R.id.setting_profile_birthday);
		mSex = (TextView) findViewById(R.id.setting_profile_sex);
		mLineID = (EditText) findViewById(R.id.setting_profile_line);
		mAgree = (CheckBox) findViewById(R.id.setting_profile_checkbox);
		mWeb = (TextView) findViewById(R.id.setting_profile_web);

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		mPic.setOnClickListener(this);
		mBirthday.setOnClickListener(this);
		mSex.setOnClickListener(this);
		mWeb.setOnClickListener(this);

		UserAccount mAccount = UserAccount.getInstance();
		mUserName.setText(mAccount.userName);
		mLineID.setText(mAccount.LineID);
		// setBirthday and setSex also seed mAge and mSexValue, so a save with no edits writes the
		// same values back.
		setBirthday(mAccount.age);
		setSex(mAccount.sex);
		// Both "" and "null" mean the account has no picture.
		if (mAccount.pic.compareTo("") != 0 && mAccount.pic.compareTo("null") != 0)
			mPic.setEditPic(mAccount.pic);
	}

	// age is a birth time in epoch seconds; "" leaves the field empty.
	private void setBirthday(String age) {
		mAge = age;
		// With "" the text view keeps whatever it showed before.
		if (age.compareTo("") == 0)
			return;
		Calendar mCalendar = Calendar.getInstance();
		// Seconds times 1000 gives milliseconds; for example, "86400" becomes 86400000 ms, which
		// is 1970/1/2 in a UTC time zone.
		mCalendar.setTimeInMillis(Long.valueOf(age) * 1000);
		// Calendar months start at 0, hence the +1; the text ends with a space.
		mBirthday.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH) + " ");
	}

	// sex: "1" male, "2" female, "3" none.
	private void setSex(String sex) {
		mSexValue = sex;
		int[] names = { R.string.male, R.string.female, R.string.none };
		// The value minus one indexes the array: "2" gives names[1], female.
		mSex.setText(names[Integer.valueOf(sex) - 1]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.setting_profile_pic:
			Intent mPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
			mPhotoIntent.setType("image/*");
			// The chosen image comes back to onActivityResult under this request code.
			startActivityForResult(mPhotoIntent, MainActivity.REQUESTCODE_PHOTO);
			break;
		case R.id.setting_profile_birthday:
			Calendar mCalendar = Calendar.getInstance();
			// With no birthday set, the picker opens on today's date.
			if (mAge.compareTo("") != 0)
				mCalendar.setTimeInMillis(Long.valueOf(mAge) * 1000);
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Calendar mDate = Calendar.getInstance();
					// clear() zeroes the time fields, so the stored value is local midnight of the
					// chosen day; the picker's 0-based month fits Calendar.set directly.
					mDate.clear();
					mDate.set(year, month, day);
					setBirthday(String.valueOf(mDate.getTimeInMillis() / 1000));
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.setting_profile_sex:
			String[] items = { getString(R.string.male), getString(R.string.female), getString(R.string.none) };
			new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is 0 to 2, so this stores "1" to "3" in the order of items.
					setSex(String.valueOf(which + 1));
				}
			}).show();
			break;
		case R.id.setting_profile_web:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.RULE_WEB)));
			break;
		case R.id.profile_setting_save:
			// Nothing is written to UserAccount unless the box is checked.
			if (!mAgree.isChecked()) {
				Toast.makeText(this, R.string.need_agree, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, R.string.saving, Toast.LENGTH_SHORT).show();
			UserAccount mAccount = UserAccount.getInstance();
			// The edits go into the shared account before the request, so UserAccount holds them
			// even if the save then fails.
			mAccount.userID = Utility.getUserID(this);
			mAccount.userName = mUserName.getText().toString();
			mAccount.age = mAge;
			mAccount.sex = mSexValue;
			mAccount.LineID = mLineID.getText().toString();
			// Stays disabled until the result arrives, so one tap sends one save.
			saveButton.setEnabled(false);
			// The profile fields travel with the upload as mAccount; no separate
			// UpdateUserInfoEvent is sent on this path.
			if (mFile != null) {
				isUploadFailed = false;
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getString(R.string.saving));
				mProgressDialog.show();
				FileUploadModule.getInstance().uploadFile(mFile, mAccount, mFileHandler);
			} else {
				UpdateUserInfoEvent mUpdateUserInfoEvent = new UpdateUserInfoEvent(this, mAccount);
				mUpdateUserInfoEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mUpdateUserInfoEvent);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or missing data does nothing and keeps any earlier picture.
		if (requestCode == MainActivity.REQUESTCODE_PHOTO && resultCode == RESULT_OK && data != null) {
			try {
				// A bounds-only decode first, so the full decode can be sampled down to about
				// 200x200.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream in = getContentResolver().openInputStream(data.getData());
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				// inSampleSize divides each side by that factor; for example, 2 halves the width
				// and the height.
				options.inSampleSize = ImageOptions.initSampSize(options, 200, 200);
				options.inJustDecodeBounds = false;
				in = getContentResolver().openInputStream(data.getData());
				mBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				// A new name each time gives the upload a new file ID, so no cached copy of an
				// earlier picture is shown for it.
				String name = "avatar" + System.currentTimeMillis() + ".jpg";
				mStoredFile = new File(getExternalFilesDir(null), name);
				ImageStore.putBitmap(this, name, mBitmap, mFileHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void saveDone() {
		Toast.makeText(this, R.string.save_done, Toast.LENGTH_SHORT).show();
		// MainActivity acts on the result code; the empty intent carries no data.
		setResult(RESULT_OK, new Intent());
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void saveFailed() {
		Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
		// Re-enabled only on failure; on success the activity finishes instead.
		saveButton.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

}
