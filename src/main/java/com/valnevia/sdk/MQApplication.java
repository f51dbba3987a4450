/*
 * At process start, logs the device GUID, loads an optional extra dex file from the app assets,
 * then starts MQCrash. initDexClass copies the asset "dexClass" into files/dexLib. It then inserts
 * a DexClassLoader for that file as the parent of the app class loader. Because class loading asks
 * the parent first, classes in that dex are found before the APK's own.
 */
package com.valnevia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class MQApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("MQLib", "mq: " + MQUtils.getGuid(this));
		initDexClass(this);
		MQCrash.getInstance().init(this);
	}
	public static void initDexClass(Context context) {
		File dexPath;
		File dexClassPath = new File(context.getFilesDir(), "dexLib");
		// The mkdir result is ignored; it returns false when the folder already exists.
		dexClassPath.mkdir();
		dexPath = new File(dexClassPath, "dexClass");
		File cachePath = context.getCacheDir();
		try {
			InputStream inPut = context.getAssets().open("dexClass");
			if(inPut == null) {
				return ;
			}
			// The copy happens when the stored length differs from available() on the asset stream,
			// or when the app was installed or updated after the stored copy was made.
			if (dexPath.length() != inPut.available() || dexPath.lastModified() < context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime) {
				// A missing file has length 0, so the first run copies whenever the asset is
				// non-empty.
				FileOutputStream fos = new FileOutputStream(dexPath);
				try {
					byte[] buff = new byte[4096];
					int numberBytesRead;
					while ((numberBytesRead = inPut.read(buff)) != -1) {
						fos.write(buff, 0, numberBytesRead);
					}
				} catch (IOException e) {
					// A copy cut short is removed, so no truncated dex is loaded.
					dexPath.delete();
					// The asset stream is closed before rethrowing, and the outer catch then only
					// logs the error.
					inPut.close();
					throw e;
				} finally {
					// The output is closed on both success and failure.
					fos.close();
				}

			}
			inPut.close();
		} catch (Exception e1) {
			// Copy errors are only logged. The loader below is still built from whatever file is
			// at dexPath.
			MQUtils.dumpE(e1.getMessage());
		}

		ApplicationInfo info = context.getApplicationInfo();
		String LibraryPath = "";
		// nativeLibraryDir exists only from API 9, so older systems use the fixed per-package lib
		// folder.
		if (Build.VERSION.SDK_INT > 8) {
			LibraryPath = info.nativeLibraryDir;
		} else {
			LibraryPath = "/data/data/" + info.packageName + "/lib/";
		}

		try {
			// The new loader takes the app loader's old parent, so the chain is kept. That parent
			// must be read before the reflective set replaces it.
			DexClassLoader cl = new DexClassLoader(dexPath.getAbsolutePath(), cachePath.getAbsolutePath(), LibraryPath, context.getClassLoader().getParent());
			Field field = ClassLoader.class.getDeclaredField("parent");
			field.setAccessible(true);
			field.set(context.getClassLoader(), cl);
		} catch (Exception e) {
			MQUtils.dumpE(e.getMessage());
			Log.e("MQLib", e.getMessage());
		}
	}
}
