/*
 * Turns the image the user picked into a small square avatar file and reports the file's path to
 * the game. It runs once per activity result and reads the picked image through the content
 * resolver. Every result with the matching request code produces exactly one NativeInvokeEnd call.
 */
package com.valnevia.sdk.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 头像裁剪：选图结果（REQUEST_CODE）经MQActivity.onActivityResult到这里，居中裁成正方形（最大256像素）
 * 存为files/crop_image.png，路径经NativeInvokeEnd("CropImage", path)交给游戏；取消或失败时路径为空串。
 * Results for other request codes are ignored.
 */
public class CropImage {
	static final int REQUEST_CODE = 1001;
	private static final int MAX_SIZE = 256;
	private final Activity mActivity;

	public CropImage(Activity activity) {
		mActivity = activity;
	}

	public void onImageSelected(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// Stays empty on cancel, missing data or any failure, and the empty string is what the
		// game then receives.
		String path = "";
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data it cannot decode; the NullPointerException
				// that follows is caught below, so the path stays empty.
				Bitmap src = BitmapFactory.decodeStream(in);
				in.close();
				// Center crop: for an 800x600 image the side is 600, the x offset is (800 - 600) /
				// 2 = 100 and the y offset is 0, and the 600x600 result is then scaled down to
				// 256x256.
				int side = Math.min(src.getWidth(), src.getHeight());
				Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
				if (side > MAX_SIZE) {
					square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
				}
				// A fixed file name, so each crop overwrites the previous one.
				File file = new File(mActivity.getFilesDir(), "crop_image.png");
				FileOutputStream out = new FileOutputStream(file);
				square.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				path = file.getAbsolutePath();
			} catch (Exception e) {
				MQUtils.dumpE("crop: " + e);
			}
		}
		// Called for success and failure alike, so the game always gets an answer for a CropImage
		// request.
		IBase.getInstance().getMQHelper().NativeInvokeEnd("CropImage", path);
	}
}
