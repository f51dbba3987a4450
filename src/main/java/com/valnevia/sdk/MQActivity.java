/*
 * The game's Cocos2d-x activity, which joins the engine, the IBase SDK layer and device handling.
 * onCreate sets everything up: IBase with this activity, screen-lock and Home-key listeners, a
 * configuration-change receiver, the image crop helper and full-screen cutout mode. Each lifecycle
 * callback does its own work and then forwards to IBase.getInstance(), mostly after the super
 * call. A blank text view shows a debug info toast on long press and opens a two-second window in
 * which Volume Down brings up a reset dialog. Keep-screen-on messages are re-sent on resume, on
 * focus and on volume keys.
 */
package com.valnevia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnevia.sdk.crop.CropImage;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MQActivity extends Cocos2dxActivity {
	private final int mRequestCode = 99999;
	private String[] mNeedPerms;
	private MQScreen mScreen = null;
	/**
	 * Time of the last long press, or 0 when no reset window is open. It is written by the click
	 * listener and read in onKeyDown.
	 */
	private volatile long mBegTime = 0;
	private AlertDialog mDialogBuilder = null;
	public CropImage mCropImage = null;
	private MQBroadcastReceive broadcastReceive;
	Activity sdkActivity;
	MQDisplayCutout displayCutout; 
	private final String[] mPermissionExt = new String[0];
	/** 监听锁屏 */
	private MQScreen.ScreenListener mScreenStateListener = new MQScreen.ScreenListener(){
		@Override
		public void onScreenOn() {
		}
		@Override
		public void onScreenOff() {
			MQUtils.dumpD("screen off");
			// pause() has an empty body, so screen off only produces a log line.
			pause();
		}
	};
	/** 监听Home键 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() { 
		// Home is detected from the close-system-dialogs broadcast carrying reason "homekey". A
		// missing or different reason is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();      
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {    
				String reason = intent.getStringExtra("reason");      
				if (reason != null && reason.compareTo("homekey") == 0) {
					MQUtils.dumpD("home press");
					pause();
				}
			}
		}
	};
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.d("MQLib", "onCreate beg");
		// The super call runs first so the Cocos2d-x view exists before sdkinit adds its own view
		// over it.
		super.onCreate(savedInstanceState);
		sdkActivity = this;
		sdkinit(savedInstanceState);
		displayCutout = new MQDisplayCutout(MQActivity.this);
		displayCutout.openFullScreenModel();
		
		broadcastReceive = new MQBroadcastReceive(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(broadcastReceive, intentFilter);
		Log.d("MQLib", "onCreate end");
	}
	void sdkinit(Bundle savedInstanceState) {
		MQUtils.getMQLogFile(this);
		// init must come before onCreate, because Entity.onCreate starts the SDK and the SDK's
		// callbacks use the mUtils created by init.
		IBase.getInstance().init(this);
		IBase.getInstance().onCreate(savedInstanceState);
		stopService(new Intent(this, MQRebootService.class));
		this.setKeepScreenOn(true); //保持屏幕常亮
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); //Home监听
		mScreen = new MQScreen(this); //屏幕锁定监听
		mScreen.startScreenListner(mScreenStateListener);
		MQUtils.hideSystemUI(this); //隐藏系统状态栏
		mCropImage = new CropImage(this); //初始化裁剪界面
		// The spaces make an invisible but touchable area, placed top-left by the FrameLayout
		// defaults. It is the trigger for the debug toast.
		TextView v = new TextView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		v.setTextSize(10);
		v.setText("       ");
		v.setTextColor(Color.rgb(0, 255, 0));
		v.setLongClickable(true);
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MQUtils u = IBase.getInstance().getMQUtils();
				String pid = MQHelper.NativeGetConfigItem("PartnerID");
				String version = MQHelper.NativeGetConfigItem("Version");
				MQActivity a = IBase.getInstance().getMQActivity();
				// Shows the partner id, package version code and name, config Version, device GUID
				// and the git values.
				String msg = "p: " + pid + "\nvc: " + u.getPackageInfo().versionCode + "\nvn: " + u.getPackageInfo().versionName + "\nv: " + version + "\nu: " + MQUtils.getGuid(a) + "\ngs: " + u.getGitSource() + "\ngu: " + u.getGitUpdate();
				MQUtils.showToast(a, msg);
				// Opens the reset window. For example, a long press at 10000 ms followed by Volume
				// Down at 11500 ms opens the dialog, but at 12100 ms it does not.
				mBegTime = System.currentTimeMillis();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		addContentView(v, lp);
		if(MQHelper.DEBUG) {
			MQUtils.showToast(this, "你已启用【调试信息】，会影响游戏性能，请关闭!");
		}
	}

	/**
	 * Runs from both onStart and onResume, so a normal start sends the delayed keep-screen-on
	 * message and resumes the engine twice.
	 */
	private void resume() {
		/** 保持常亮 */
		MQHelper.sendMessageDelayed(MQHandler.KEEP_SCREEN_ON, null, 1000L);
		Cocos2dxHelper.onResume();
		getGLSurfaceView().onResume();
	}

	private void pause() {
		/** 不释放则继续保持 */
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** 保持常亮或者锁屏状态下强制触发 */
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Any volume key re-sends keep-screen-on, even while the screen is locked.
			MQHelper.sendMessageDelayed(MQHandler.KEEP_SCREEN_ON, null, 1000L);
		}
		/** 长按信息区域后两秒内按音量减键，弹出重置对话框 */
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
				mBegTime > 0 &&
				(System.currentTimeMillis() - mBegTime) < 2000L) {
			// Cleared first, so one long press opens at most one dialog.
			mBegTime = 0;
			MQUtils.showFactoryResetDialog(this, "");
		}
		// The key always goes on to super as well, so the volume still changes.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		MQUtils.dumpD("onStart...");
		super.onStart();
		resume();
		IBase.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		MQUtils.dumpD("onResume...");
		super.onResume();
		resume();
		IBase.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		MQUtils.dumpD("onPause...");
		super.onPause();
		IBase.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		MQUtils.dumpD("onStop...");
		super.onStop();

		pause();
		IBase.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		MQUtils.dumpD("onDestroy...");
		super.onDestroy();
		if (mHomeKeyEventReceiver != null) {  
			unregisterReceiver(mHomeKeyEventReceiver);  
		} 
		// Balances the registerReceiver in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(broadcastReceive);
		mScreen.stopScreenListener();
		IBase.getInstance().onDestroy();
	}
	
	
	
	@Override
	protected void onNewIntent(Intent data) {
		MQUtils.dumpD("onNewIntent...");
		super.onNewIntent(data);
		IBase.getInstance().onNewIntent(data);
	}

	@Override
	protected void onRestart() {
		MQUtils.dumpD("onRestart...");
		super.onRestart();
		IBase.getInstance().onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		IBase.getInstance().onBackPressed();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Every trim level is treated the same as a low-memory event.
		IBase.getInstance().getMQUtils().lowMemory();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		IBase.getInstance().getMQUtils().lowMemory();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		MQUtils.dumpD("==========>onAttachedToWindow........");
		// Full-screen mode is applied again once the window is attached, since the cutout only
		// applies to an attached window.
		displayCutout.openFullScreenModel();
		IBase.getInstance().onAttachedToWindow();
	}

	@Override
	public void finish() {
		super.finish();
		IBase.getInstance().finish();
	}

	/** 根据activity是否有焦点判断是否在最上层显示 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MQUtils.dumpD("onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			MQHelper.sendMessageDelayed(MQHandler.KEEP_SCREEN_ON, null, 1000L);
			// Runs only on gaining focus. Losing focus is just forwarded to IBase.
			MQHelper.JniForeground();
		}
		IBase.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MQUtils.dumpD("onActivityResult...");
		super.onActivityResult(requestCode, resultCode, data);
		// The crop helper sees every activity result first, whatever the request code, and IBase
		// sees it after.
		mCropImage.onImageSelected(requestCode, resultCode, data);
		IBase.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MQUtils.dumpD("onConfigurationChanged...");
		super.onConfigurationChanged(newConfig);
		IBase.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		MQUtils.dumpD("onRestoreInstanceState...");
		super.onRestoreInstanceState(savedInstanceState);
		IBase.getInstance().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MQUtils.dumpD("onSaveInstanceState...");
		super.onSaveInstanceState(outState);
		IBase.getInstance().onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		dumpD("MQactivity requestCode: " + requestCode);
		IBase.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	void dumpD(String data) {
		MQUtils.dumpD(data);
	}
}
