/*
 * Uploads a blank 60 by 50 PNG as the user's picture and reads the resulting file ID back from the
 * user info. It then checks that a PicImageView given that ID shows an image. The image must also
 * be kept both in MemoryCache and in a file named by the ID in the external cache dir. Both caches
 * are emptied first because they are static and would otherwise hold pictures from earlier tests.
 */
package com.bellero.costco;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bellero.costco.event.FileUploadModule;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.pic.FileCache;
import com.bellero.costco.pic.MemoryCache;
import com.bellero.costco.pic.PicImageView;
import com.bellero.costco.tool.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicImageViewTest extends StandInHarness {

	@Test
	public void aPictureIsFetchedFromFilesShownAndKeptInMemoryAndOnDisk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Field fileCache = FileCache.class.getDeclaredField("mFileCache");	// the caches outlive a test's application
		fileCache.setAccessible(true);
		// Setting the static field to null drops any FileCache kept from an earlier application.
		fileCache.set(null, null);
		MemoryCache.clearMemoryCache();
		logIn();
		// The upload is given UserAccount, so its userID is filled from the saved one first.
		UserAccount.getInstance().userID = Utility.getUserID(app);
		File png = new File(app.getCacheDir(), "face.png");
		ImageIO.write(new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		// A one-element array lets the anonymous handler set a flag that the lambda below can
		// read, since captured locals must be effectively final.
		boolean[] uploaded = { false };
		FileUploadModule.getInstance().uploadFile(png, UserAccount.getInstance(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// |= keeps the flag set once the finish message has arrived, whatever messages
				// follow.
				uploaded[0] |= msg.what == FileUploadModule.MSG_FILE_UPDATE_FINISH;
			}
		});
		waitFor(() -> uploaded[0]);
		// The picture ID is read from the server's user info, so the test also checks that the
		// upload was recorded against the user.
		String fileID = call("/account/GetUserInfo/", "userID", UserAccount.getInstance().userID).getJSONObject("result")
				.getJSONObject("userData").getString("pic");

		PicImageView view = new PicImageView(app);
		view.setPic(fileID);
		waitFor(() -> view.getDrawable() != null);
		assertNotNull(MemoryCache.getInstance().getBitmap(fileID));
		// The disk copy is a file named by the ID in the external cache dir.
		assertTrue(new File(app.getExternalCacheDir(), fileID).isFile());
	}
}
