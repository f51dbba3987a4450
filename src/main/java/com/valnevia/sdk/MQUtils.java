/*
 * Gathers shared helpers for the game layer. Logging goes to logcat and also, once getMQLogFile
 * has set the path, appends timestamped lines to a size-capped file. The config is read from
 * assets once and cached, the device id is created once and kept in preferences, and the factory
 * reset wipes app data and hands the restart to MQRebootService. The instance methods send login,
 * logout, recharge, destroy and low-memory results to the game through MQHelper.callGame, and the
 * Git getters are just config reads.
 */
package com.valnevia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Tools of the game layer. The static ones need only a context; the instance ones report results
 * to the game through MQHelper.
 */
public class MQUtils {
	private static final String TAG = "MQLib";
	/** MQ日志文件，超过1MB后重新开始 */
	private static File sLogFile = null;
	/** 游戏配置 assets/config.properties，只读一次 */
	private static Properties sConfig = null;
	private boolean mSdkInited = false;

	/** Points the MQ log at mq.log in the app's external files dir (the internal one when there is none). */
	public static synchronized File getMQLogFile(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// Both fields are static and shared, so the most recent call decides where every later log
		// line goes.
		sLogFile = new File(dir, "mq.log");
		return sLogFile;
	}

	public static void dumpD(String text) {
		// Prepending the empty string turns a null text into "null" rather than passing null on.
		Log.d(TAG, "" + text);
		writeLog("D", text);
	}

	public static void dumpE(String text) {
		Log.e(TAG, "" + text);
		writeLog("E", text);
	}

	/** Before getMQLogFile has run, lines go to logcat only. */
	private static synchronized void writeLog(String level, String text) {
		if (sLogFile == null) {
			return;
		}
		try {
			// The second argument is the append flag: a file under 1 MB is appended to, while a
			// file of 1,048,576 bytes or more is opened with false, which truncates it and starts
			// it over.
			FileWriter writer = new FileWriter(sLogFile, sLogFile.length() < 1024 * 1024);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(time + " " + level + " " + text + "\n");
			writer.close();
		} catch (Exception e) {
			// Failures go only to logcat; calling dumpE here would re-enter writeLog.
			Log.e(TAG, "log file: " + e.getMessage());
		}
	}

	/** 设备唯一标识：首次生成后保存，之后不变 */
	public static String getGuid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("mq_device", Context.MODE_PRIVATE);
		String guid = sp.getString("guid", null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is returned.
			sp.edit().putString("guid", guid).commit();
		}
		return guid;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/** 隐藏状态栏和导航栏（沉浸式） */
	public static void hideSystemUI(Activity activity) {
		// These flags hide the status and navigation bars and lay content out beneath them; with
		// sticky immersive mode the bars appear briefly on a swipe and then hide again.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * 恢复出厂设置：确认后清除游戏的全部数据（保留lib），由MQRebootService重新拉起游戏，本进程退出。
	 * msg is shown after the warning.
	 */
	public static void showFactoryResetDialog(final Activity activity, String msg) {
		new AlertDialog.Builder(activity)
				.setTitle("恢复出厂设置")
				.setMessage("将清除游戏的全部数据并重新启动游戏。" + msg)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dumpD("factory reset");
						// The parent of the files dir is the app's data dir, so this reaches
						// files, preferences, databases and caches alike; only the entry named lib
						// is kept.
						File[] files = activity.getFilesDir().getParentFile().listFiles();
						if (files != null) {
							for (File f : files) {
								if (!f.getName().equals("lib")) {
									delete(f);
								}
							}
						}
						// The restart service runs in its own process, so it survives the kill
						// below and relaunches the game.
						activity.startService(new Intent(activity, MQRebootService.class));
						activity.finish();
						Process.killProcess(Process.myPid());
					}
				})
				.show();
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete cannot remove
	 * a non-empty directory. For a plain file, listFiles returns null and only the file itself is
	 * deleted.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** 游戏配置项（PartnerID、Version、GitSource、GitUpdate...），没有时为空串 */
	public static synchronized String getConfig(Context context, String key) {
		// The properties are loaded only once; if loading fails, the empty Properties object is
		// still cached, so every later key returns "" without another read.
		if (sConfig == null) {
			Properties config = new Properties();
			try {
				InputStream in = context.getAssets().open("config.properties");
				config.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				dumpE("config: " + e.getMessage());
			}
			sConfig = config;
		}
		return sConfig.getProperty(key, "");
	}

	public void setSdkInited(boolean inited) {
		mSdkInited = inited;
		dumpD("sdk inited: " + inited);
	}

	/** 登录结果：info的公有字段作为JSON交给游戏 */
	public void loginEnd(Object info) {
		JSONObject json = new JSONObject();
		try {
			// getFields returns only public fields, inherited ones included, so private fields of
			// info are never sent.
			for (Field field : info.getClass().getFields()) {
				field.setAccessible(true);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the JSON.
				json.put(field.getName(), field.get(info));
			}
		} catch (Exception e) {
			dumpE("loginEnd: " + e.getMessage());
		}
		MQHelper.callGame("MQLoginEnd", json.toString());
	}

	public void logoutEnd() {
		MQHelper.callGame("MQLogoutEnd", "");
	}

	public void rechargeEnd(boolean success) {
		// The game receives the outcome as the string "1" or "0".
		MQHelper.callGame("MQRechargeEnd", success ? "1" : "0");
	}

	public void destroy(boolean exit) {
		MQHelper.callGame("MQDestroy", exit ? "1" : "0");
	}

	public void lowMemory() {
		MQHelper.callGame("MQLowMemory", "");
	}

	public PackageInfo getPackageInfo() {
		// The activity registered with IBase serves as the context, so this needs that activity to
		// exist.
		Context context = IBase.getInstance().getMQActivity();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			dumpE(e.getMessage());
			// Callers get null when the package lookup fails.
			return null;
		}
	}

	public String getGitSource() {
		return getConfig(IBase.getInstance().getMQActivity(), "GitSource");
	}

	public String getGitUpdate() {
		return getConfig(IBase.getInstance().getMQActivity(), "GitUpdate");
	}
}
