/*
 * Tests SettingActivity as MainActivity's profile tab opens it. A save is only sent once the terms
 * checkbox is ticked. Agreed saves are checked both on the server through GetUserInfo and in the
 * profile tab after the result is handed back. Picture uploads are covered three ways: a picked
 * picture gets a fileID starting with the userID, a file over FILE_OVER_LIMITER is left out while
 * the name still saves, and an unreachable host shows send_failed. openSettings fills the main and
 * opened fields that saveAgreed and user rely on, so it must run first.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellero.costco.event.FileUploadModule;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends StandInHarness {
	/**
	 * Set by openSettings and read by saveAgreed, user and text.
	 */
	MainActivity main;
	/**
	 * The settings request MainActivity made; saveAgreed answers it so MainActivity sees the
	 * result.
	 */
	IntentForResult opened;

	@Test
	public void savedNameBirthdayAndSexReachTheServerAndTheProfileTabOnlyOnceTheTermsAreAgreed() throws Exception {
		SettingActivity setting = openSettings(logInNamed("Ann"));
		EditText name = setting.findViewById(R.id.setting_profile_displayName);
		assertEquals("Ann", name.getText().toString());

		name.setText("Bob");
		setting.findViewById(R.id.setting_profile_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 4 is May; this is why the profile later shows 1990/5/17.
		date.updateDate(1990, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		setting.findViewById(R.id.setting_profile_sex).performClick();
		// The second item of the sex list should be saved as "2" and shown as the female label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		setting.findViewById(R.id.profile_setting_save).performClick();
		// Without agreement, save stops at the need_agree toast.
		assertEquals(setting.getString(R.string.need_agree), ShadowToast.getTextOfLatestToast());
		// Looper time and real time both pass, giving any stray request time to arrive before the
		// server still shows the old name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Thread.sleep(300);
		assertEquals("Ann", user().getString("userName"));

		JSONObject saved = saveAgreed(setting);
		// Clearing zeroes the time fields, so the expected age is local midnight of that date in
		// seconds; for example milliseconds / 1000.
		Calendar birthday = Calendar.getInstance();
		birthday.clear();
		birthday.set(1990, 4, 17);
		assertEquals("Bob", saved.getString("userName"));
		assertEquals(String.valueOf(birthday.getTimeInMillis() / 1000), saved.getString("age"));
		assertEquals("2", saved.getString("sex"));
		assertEquals("Bob", text(R.id.watch_profile_userName));
		// The expected birthday includes a trailing space, as the profile tab shows it.
		assertEquals("1990/5/17 ", text(R.id.watch_profile_birthday));
		assertEquals(setting.getString(R.string.female), text(R.id.watch_profile_sex));
	}

	@Test
	public void aChosenPictureIsUploadedAndTheProfileShowsItsFileID() throws Exception {
		SettingActivity setting = openSettings(logIn());
		setting.findViewById(R.id.setting_profile_pic).performClick();
		IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUESTCODE_PHOTO, pick.requestCode);
		File png = new File(setting.getCacheDir(), "picked.png");
		// A real 40 × 30 PNG is written, so the picked file can actually be decoded into the
		// preview.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageView pic = setting.findViewById(R.id.setting_profile_pic);
		Drawable placeholder = pic.getDrawable();
		shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The placeholder is kept by reference; the wait ends once any other drawable replaces it.
		waitFor(() -> pic.getDrawable() != placeholder);

		JSONObject saved = saveAgreed(setting);
		// The uploaded file's ID starts with the saver's userID followed by a slash, and the same
		// value is stored in UserAccount.
		assertTrue(saved.getString("pic").startsWith(saved.getString("userID") + "/"));
		assertEquals(saved.getString("pic"), UserAccount.getInstance().pic);
		ImageView profilePic = main.findViewById(R.id.watch_profile_UserPicImageView);
		Drawable before = profilePic.getDrawable();
		// The profile tab's picture changes once it has loaded the new file.
		waitFor(() -> profilePic.getDrawable() != before);
	}

	@Test
	public void aPictureOverTheLimitIsLeftOutButTheNameIsSaved() throws Exception {
		SettingActivity setting = openSettings(logIn());
		((EditText) setting.findViewById(R.id.setting_profile_displayName)).setText("Bob");
		// The file is one byte over FILE_OVER_LIMITER, the smallest size that must be left out.
		saveWithStoredPicture(setting, FileUploadModule.FILE_OVER_LIMITER + 1);
		waitFor(() -> setting.saveButton.isEnabled());
		assertEquals("Bob", user().getString("userName"));
		// With no picture saved, the server's pic field stays the string "null".
		assertEquals("null", user().getString("pic"));
	}

	@Test
	public void anUploadThatCannotConnectIsShownAsFailed() throws Exception {
		SettingActivity setting = openSettings(logIn());
		String host = Utility.getAPIHost();
		// Port 1 on loopback has nothing listening, so the upload cannot connect; the real host is
		// kept for restoring.
		System.setProperty("api.host", "http://127.0.0.1:1");
		File stored = saveWithStoredPicture(setting, 100);
		while (stored.exists())	// deleted once the upload has ended
			Thread.sleep(20);
		// The host is restored only after the stored file is gone, so the upload cannot reach the
		// working server.
		System.setProperty("api.host", host);
		// Waiting for either outcome lets a wrongly finished activity fail the assertion instead
		// of timing out.
		waitFor(() -> setting.saveButton.isEnabled() || setting.isFinishing());
		assertFalse(setting.isFinishing());
		assertEquals(setting.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
	}

	/** A picture as ImageStore leaves it, of size bytes, as the one to upload; then agree and save. */
	private File saveWithStoredPicture(SettingActivity setting, int size) throws Exception {
		File stored = new File(setting.getCacheDir(), "stored.jpg");
		Files.write(stored.toPath(), new byte[size]);
		// The file is handed to the activity directly, skipping the picker and any ImageStore
		// step.
		setting.mFile = stored;
		((CheckBox) setting.findViewById(R.id.setting_profile_checkbox)).setChecked(true);
		setting.findViewById(R.id.profile_setting_save).performClick();
		return stored;
	}

	/** MainActivity's profile tab, then its settings button: the SettingActivity it asks for. */
	private SettingActivity openSettings(Intent next) {
		// With a place already stored, MainActivity does not ask for one, so the next result
		// request is the settings screen.
		choosePlace(25.03, 121.56);
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.main_bottom_settings).performClick();
		main.findViewById(R.id.profile_setting).performClick();
		opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUESTCODE_SETTING, opened.requestCode);
		return Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();
	}

	/** Agree, save, wait for RESULT_OK, hand it back to MainActivity; returns the user as the server keeps it. */
	private JSONObject saveAgreed(SettingActivity setting) throws Exception {
		((CheckBox) setting.findViewById(R.id.setting_profile_checkbox)).setChecked(true);
		setting.findViewById(R.id.profile_setting_save).performClick();
		waitFor(() -> setting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		// The settings result is handed back to MainActivity as the system would deliver it, so
		// the profile tab can update.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		return user();
	}

	private JSONObject user() throws Exception {
		// Reads the logged-in user's record from the server with the token and userID the app
		// stored.
		return call("/account/GetUserInfo/", "authToken", Utility.getAuthToken(), "userID", Utility.getUserID(main))
				.getJSONObject("result").getJSONObject("userData");
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
