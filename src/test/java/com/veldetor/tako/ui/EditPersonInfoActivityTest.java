/*
 * Drives EditPersonInfoActivity as opened from PersonalActivity's top-bar button. The test plays
 * the gallery, camera and crop apps by writing PNG files to the output the activity asks for. It
 * then checks that the edits reach PersonalActivity's views, the saved preferences and UserInfo,
 * and the server, including the exact uploaded photo bytes. Setup logs in a fresh user and
 * captures PersonalActivity's start request. Each edit() builds the screen from that intent, and
 * the same request is used to hand the result back. The temp photo file is cleared before and
 * after each test so none leaks between tests.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.util.AppUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditPersonInfoActivityTest extends AppTest {

	/**
	 * Id of the user registered in setup, used to look the user up on the server.
	 */
	private String id;
	private PersonalActivity personal;
	/**
	 * The intent and request code PersonalActivity used to open the edit screen.
	 */
	private ShadowActivity.IntentForResult editRequest;

	@Before
	public void openEditFromPersonal() throws Exception {
		// Creates the tako folder on the emulated shared storage so photo files can be written
		// under it.
		new File("/mnt/sdcard/tako").mkdirs();
		EditPersonInfoActivity.clearTempFile();
		id = loginAs(register("Editor", true, "1990-06-01", "secret1")).getString("id");
		personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.bt_topbar_right).performClick();
		editRequest = shadowOf(personal).getNextStartedActivityForResult();
	}

	@After
	public void dropTempPhoto() {
		EditPersonInfoActivity.clearTempFile();
	}

	private EditPersonInfoActivity edit() {
		return Robolectric.buildActivity(EditPersonInfoActivity.class, editRequest.intent).setup().get();
	}

	/**
	 * Every pixel of the test pictures gets this one opaque colour, so a decoded pixel can be
	 * compared exactly.
	 */
	static final int PHOTO_COLOR = 0xFF3366CC;

	/** A picture of the given size in PHOTO_COLOR. */
	static byte[] png(int width, int height) throws Exception {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				picture.setRGB(x, y, PHOTO_COLOR);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}

	/**
	 * Plays the gallery (which offers the photos on shared storage), camera or crop app: writes the
	 * picture where asked and answers OK.
	 */
	static Uri answer(Activity edit, String action, int request, byte[] picture) throws Exception {
		// The same start also sits in the plain started-activity queue. Consuming it keeps both
		// queues in step, so later checks see only newer starts.
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).getNextStartedActivity();
		assertEquals(action, started.intent.getAction());
		assertEquals(request, started.requestCode);
		if (Intent.ACTION_PICK.equals(action)) {
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
		}
		// The picture is written to the file named by EXTRA_OUTPUT, as the other app would do.
		// Then an OK result with an empty intent is delivered.
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), picture);
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		return out;
	}

	private static void choosePhoto(Activity edit, int item) {
		edit.findViewById(R.id.ib_editperson_photo).performClick();
		// The photo button opens a list dialog. Item 0 is the gallery and item 1 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Returns -1 when the view holds no bitmap, so a width of 30 proves the picked picture itself
	 * was decoded.
	 */
	private static int photoWidth(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	private JSONObject kept() throws Exception {
		return new JSONArray(call("GET", "/users/search", "0", "", "query", id)).getJSONObject(0);
	}

	static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[4096];
			// Reads until read returns 0 or -1 and keeps only the bytes actually read.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
		}
		return body.toByteArray();
	}

	/**
	 * Saving goes through the server asynchronously, so submit waits for the screen to finish and
	 * then requires RESULT_OK.
	 */
	private EditPersonInfoActivity submit(EditPersonInfoActivity edit) throws Exception {
		edit.findViewById(R.id.bt_topbar_right).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return edit;
	}

	/** Native graphics, as the app is started: the picked file is decoded into real pixels. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendsProfileAndAlbumPhotoAndUpdatesPersonalPage() throws Exception {
		EditPersonInfoActivity edit = edit();
		Button birthday = (Button) edit.findViewById(R.id.et_editperson_birthday);
		assertEquals("1990-06-01", birthday.getText().toString());
		((EditText) edit.findViewById(R.id.et_editperson_nickname)).setText("新名字");
		((EditText) edit.findViewById(R.id.et_editperson_desc)).setText("新的说明");
		birthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is 0-based, so 2 means March and the button shows "1995-03-03".
		picker.updateDate(1995, 2, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the date callback runs before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1995-03-03", birthday.getText().toString());
		byte[] photo = png(30, 20);
		choosePhoto(edit, 0);
		// The gallery pick uses request code 100 and must target the images collection on external
		// storage.
		answer(edit, Intent.ACTION_PICK, 100, photo);
		assertEquals(30, photoWidth((ImageView) edit.findViewById(R.id.ib_editperson_photo)));

		submit(edit);
		// Hands the edit result to PersonalActivity, as onActivityResult would receive it.
		shadowOf(personal).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("新名字", ((TextView) personal.findViewById(R.id.tv_personal_nickname)).getText());
		assertEquals("个人说明\n新的说明",
				((TextView) personal.findViewById(R.id.tv_personal_desc)).getText().toString());
		// The gender view shows the age, computed as current year minus 1995 plus 1.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995 + 1),
				((TextView) personal.findViewById(R.id.tv_personal_gender)).getText().toString());
		ImageView personalPhoto = (ImageView) personal.findViewById(R.id.iv_personal_photo);
		assertEquals(30, photoWidth(personalPhoto));
		assertEquals(PHOTO_COLOR, ((BitmapDrawable) personalPhoto.getDrawable()).getBitmap().getPixel(15, 10));

		JSONObject user = kept();
		assertEquals("新名字", user.getString("nickname"));
		assertEquals("新的说明", user.getString("desc"));
		assertEquals("1995-03-03", AppUtil.formatDate(user.getLong("birthday")));
		assertEquals("新名字", prefs().getString("nickname", ""));
		assertEquals(user.getString("user_profile_img"), UserInfo.USER_PROFILE_IMG);
		// The stored image URL serves back exactly the picked bytes, so the file is uploaded
		// unchanged.
		assertArrayEquals(photo, fetch(user.getString("user_profile_img")));

		// A freshly opened PersonalActivity loads the photo from the server, asynchronously, until
		// it is the 30-pixel-wide picture.
		final ImageView shown = (ImageView) Robolectric.buildActivity(PersonalActivity.class).setup().get()
				.findViewById(R.id.iv_personal_photo);
		waitFor(() -> photoWidth(shown) == 30);
	}

	@Test
	public void cameraPhotoIsCroppedAndSentAlone() throws Exception {
		EditPersonInfoActivity edit = edit();
		choosePhoto(edit, 1);
		// The camera shot uses request code 101. The activity then starts the crop action with the
		// shot's Uri as data and request code 103.
		Uri shot = answer(edit, MediaStore.ACTION_IMAGE_CAPTURE, 101, png(60, 40));
		assertEquals(shot, shadowOf(edit).peekNextStartedActivityForResult().intent.getData());
		byte[] cropped = png(25, 25);
		answer(edit, "com.android.camera.action.CROP", 103, cropped);

		submit(edit);
		JSONObject user = kept();
		assertEquals("Editor", user.getString("nickname"));
		// Only the cropped picture is uploaded, and the nickname is untouched.
		assertArrayEquals(cropped, fetch(user.getString("user_profile_img")));
	}

	@Test
	public void unchangedClosesEmptyNicknameIsToldBackAsksToSave() throws Exception {
		EditPersonInfoActivity edit = edit();
		// Submitting with no change finishes at once with RESULT_CANCELED and sends nothing.
		edit.findViewById(R.id.bt_topbar_right).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

		edit = edit();
		EditText nickname = (EditText) edit.findViewById(R.id.et_editperson_nickname);
		// An empty nickname shows a toast and keeps the screen open.
		nickname.setText("");
		edit.findViewById(R.id.bt_topbar_right).performClick();
		assertEquals("姓名不能为空,请重新填写", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		nickname.setText("Dropped");
		// Back with a changed field asks in a dialog whose confirm button reads "保存". Cancel
		// discards the change and finishes.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("保存", ((Button) ask.findViewById(R.id.bt_dialog_register_sure)).getText().toString());
		ask.findViewById(R.id.bt_dialog_register_cancel).performClick();
		assertTrue(edit.isFinishing());

		edit = edit();
		((EditText) edit.findViewById(R.id.et_editperson_nickname)).setText("Saved");
		// The left top-bar button with a change asks the same question, and confirming saves the
		// nickname to the server before the screen finishes.
		edit.findViewById(R.id.bt_topbar_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_register_sure).performClick();
		waitFor(edit::isFinishing);
		assertEquals("Saved", kept().getString("nickname"));
	}
}
