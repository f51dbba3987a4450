/*
 * Checks that an image picked for the crop request code is saved as a 256 by 256 PNG named
 * crop_image.png in the app's files folder. It also checks that the saved path goes back to the
 * game as a single MQInvokeEnd JSON message, read from the log tag that the engine bridge writes
 * under. A result for any other request code must send nothing.
 */
package com.valnevia.sdk.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valnevia.sdk.MQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
	/** The crop answers that reached the game through the engine bridge. */
	private static List<String> cropAnswers() {
		List<String> answers = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			// Only messages that name CropImage are counted, so other bridge traffic logged by the
			// activity does not upset the equality checks.
			if (item.msg.contains("CropImage")) {
				answers.add(item.msg);
			}
		}
		return answers;
	}

	@Test
	public void pickedImageIsSavedCroppedAndItsPathReachesTheGame() throws Exception {
		MQActivity a = Robolectric.buildActivity(MQActivity.class).setup().get();
		File picked = new File(a.getCacheDir(), "picked.png");
		// The blank 600 by 400 source is not square, so a 256 by 256 file shows that the saved
		// image was resized and not copied.
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", picked);
		Intent result = new Intent().setData(Uri.fromFile(picked));

		Intent other = new Intent("other");
		a.startActivityForResult(other, 7);
		shadowOf(a).receiveResult(other, Activity.RESULT_OK, result);
		assertTrue(cropAnswers().isEmpty());

		Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
		a.startActivityForResult(pick, CropImage.REQUEST_CODE);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
		File saved = new File(a.getFilesDir(), "crop_image.png");
		Bitmap cropped = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(256, cropped.getWidth());
		assertEquals(256, cropped.getHeight());
		// The expected message writes each slash of the path as \/, in the way the JSON text sent
		// to the game escapes it.
		assertEquals(List.of("MQInvokeEnd: {\"method\":\"CropImage\",\"value\":\"" + saved.getPath().replace("/", "\\/") + "\"}"),
				cropAnswers());
	}
}
