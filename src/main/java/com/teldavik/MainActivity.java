/*
 * Hosts a Unity player inside an Android activity and ties it to MoPub ads, Play billing and
 * Firebase remote config. onCreate builds the layout, starts MoPub, binds the billing service and
 * posts message 2, which polls each second until MoPub is initialized and then preloads an
 * interstitial and a rewarded video. Unity calls unityCallJava with a method name, and results go
 * back through the listener set by unitySetListener, either echoing the stored name after an ad
 * closes or sending "noIntCache" or "closeContinueFail". A detected subscription (isBuy) hides the
 * no-ad button and stops ads from being shown or loaded. Input, focus, lifecycle and memory events
 * are forwarded to the Unity player.
 */
package com.teldavik;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.sandbox.tankwar.R;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	private static final String TAG = "UnityAd";
	/**
	 * Every input, focus, pause/resume and memory callback below calls this player, so it has to
	 * exist from onCreate on.
	 */
	protected UnityPlayer mUnityPlayer; // don't change the name of this variable;
										// referenced from native code

	private JavaCallUnity listener;
	/**
	 * Last name passed in by Unity; the interstitial-dismiss and video-close callbacks read it to
	 * echo it back through the listener.
	 */
	private String m_methodName;
	/**
	 * Set only when unityCallJava actually started a rewarded video; the video callbacks report to
	 * Unity or set isComplete only while it is true.
	 */
	private boolean m_isrewardvideo;
	/**
	 * Reset to false when a video starts and set true on completion, so on close it decides
	 * between echoing m_methodName and sending "closeContinueFail".
	 */
	private boolean isComplete;

	private MoPubInterstitial interstitial;

	private ImageView ivNoAd;
	// 包含的容器
	private RelativeLayout rlContain;
	/**
	 * Looper of the first thread that sent a non-"showInt" name; the video-close result is posted
	 * on it so the listener runs on that thread.
	 */
	private Looper mylooper;
	/** 计时器 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);

			// Message 2 reposts itself with a 1000 ms delay until MoPub reports initialized; if
			// that happens after 2.5 s, the preload runs on the third retry, at about 3 s.
			if (msg.what == 2 ) {

				if (MoPub.isSdkInitialized() ) {
					preLoadInt();
					preLoadVideo();
				} else {
					handler.sendEmptyMessageDelayed(2, 1000);
				}

			}

		}
	};
	AppEventsLogger logger;
	private String noAdPrice;
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection()
	{
		// 服务断开，赋给 mService 一个空值
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Cleared so that the buy click and onDestroy, which test mService for null, stop
			// using the binder.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the subscription check decides whether the no-ad button is hidden or
			// the price is fetched instead.
			mService = IInAppBillingService.Stub.asInterface(service);
			isBuy = isBuy();
			if (isBuy)
			{
				Log.i(TAG, "已经订阅了");
				ivNoAd.setVisibility(View.GONE);
			} else
			{
				Log.i(TAG, "没有订阅");
				getPrice();
			}

		}
	};
	/**
	 * Asks for storage read/write at runtime only on API 23 and above; the outcome is not observed
	 * and any throwable is swallowed.
	 */
	private void requestPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				RxPermissions rxPermissions = new RxPermissions(this);
				rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe();

			} catch (Throwable t) {
			}
		}
	}
	private void buySku(String sku) {
		try {
			// Requests a buy intent for the given sku as a subscription with billing API version
			// 3; the result returns to onActivityResult under REQUEST_CODE.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					sku, "subs", "");
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer
							.valueOf(0), Integer.valueOf(0));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ties purchase results in onActivityResult to buySku's request.
	 */
	private static final int REQUEST_CODE = 10000;
	// 判断是否订阅
	private boolean isBuy()
	{
		try
		{
			// Returns true only when the response code is 0 and the owned subscription list is
			// non-empty; any other code, a null or empty list, or a RemoteException yields false.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(),
					"subs", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				// 获取ProductId_List
				ArrayList<String> ownedSkus = ownedItems
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				// Any owned subscription counts, not only "no_ad".
				if (ownedSkus != null && ownedSkus.size() > 0)
				{
					return true;
				}
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private void getPrice()
	{
		// Queries details for the single "no_ad" subscription and keeps its price string; an entry
		// that fails JSON parsing is skipped without stopping the loop.
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("no_ad");

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try
		{
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
					"subs", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList)
				{
					JSONObject object;
					try
					{
						object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");
						if (sku.equals("no_ad"))
						{
							noAdPrice = price;
							Log.i(TAG, "价格=" + noAdPrice);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			} else
			{
				Log.i(TAG, "获取价格失败");
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cached subscription state, set on service connect and after a confirmed purchase;
	 * unityCallJava and both preload methods read it to suppress ads.
	 */
	private boolean isBuy;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE)
		{
			// A missing RESPONSE_CODE extra reads as 0.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			Log.i(TAG, " responseCode=" + responseCode
					+ " resultCode=" + resultCode);

			if (resultCode == RESULT_OK)
			{
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.i(TAG, "购买成功");

					// Ownership is confirmed by querying the service again; the parsed purchase
					// JSON only has to be valid for this check to be reached.
					if (mService != null && isBuy())
					{
						ivNoAd.setVisibility(View.GONE);
						isBuy = true;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onDestroy()
	{
		// Pending handler messages and the 10 s reload retries are removed so none of them runs
		// after the activity is gone.
		mUnityPlayer.quit();
		handler.removeCallbacksAndMessages(null);
		if (interstitial != null)
		{
			interstitial.destroy();
		}
		super.onDestroy();
		if (mService != null)
		{
			// Unbinds only while the connection is live, since mService is null before connect and
			// after disconnect.
			unbindService(mServiceConn);
		}

	}

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		rlContain = (RelativeLayout) findViewById(R.id.rlContain);
		ivNoAd = (ImageView) findViewById(R.id.ivNoAd);
		ivNoAd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mService != null)
					buySku("no_ad");
			}
		});

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		rlContain.addView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		requestPermission();
		logger = AppEventsLogger.newLogger(this);
		// Initialization finishes asynchronously, which is why message 2 polls
		// MoPub.isSdkInitialized before preloading.
		MoPub.initializeSdk(this);
		MoPubRewardedVideoManager.init(this);
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessage(2);

		// The billing service is bound with an explicit package, so only that package can answer
		// the bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);


		// Developer mode follows firebaseConfigDebug, which is always true here.
		remoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(firebaseConfigDebug)
				.build();
		remoteConfig.setConfigSettings(configSettings);
		Map<String, Object> remoteConfigDefaults = new HashMap();
		remoteConfigDefaults.put("pass_ad_show", 2);
		remoteConfigDefaults.put("premium_show_level", 2);
		// 86400000 is 24 × 3,600,000.
		remoteConfigDefaults.put("premium_show_interval", 86400000);
		remoteConfig.setDefaults(remoteConfigDefaults);


		// A cache expiration of 0 fetches on every launch; until a fetch succeeds the fields below
		// keep their declared defaults, which match these remote defaults.
		remoteConfig.fetch(0).addOnSuccessListener(this, new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				remoteConfig.activateFetched();
				// getLong results are narrowed to int for the two counters.
				pass_ad_show = (int)remoteConfig.getLong("pass_ad_show");
				premium_show_level = (int)remoteConfig.getLong("premium_show_level");
				premium_show_interval = remoteConfig.getLong("premium_show_interval");
				Log.i(TAG, "remoteConfig回来了" + "  pass_ad_show=" + pass_ad_show  + "  premium_show_level=" + premium_show_level + "  premium_show_interval=" + premium_show_interval);


			}

		});

	}

	public void HideSplash()
	{


	}
	private static final boolean firebaseConfigDebug = true;
	private FirebaseRemoteConfig remoteConfig;
	private int pass_ad_show = 2;

	private int premium_show_level = 2;
	private long premium_show_interval = 86400000;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE key events go straight to Unity; other key events take normal
		// dispatch and reach onKeyDown/onKeyUp, which forward them too.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}



	// Pause Unity
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();


	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level is passed on to Unity as low memory; other trim levels
		// just reach the superclass.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Keep the latest intent available through getIntent().
		setIntent(intent);
	}

	/**
	 * Maps numeric ad error codes to name strings one by one; any code not listed returns
	 * "unknow".
	 */
	public String getErrMsg(int errCode)
	{
		if (errCode == -22)
			return "SDK_DISABLED";
		if (errCode == -102)
			return "FETCH_AD_TIMEOUT";
		if (errCode == -103)
			return "NO_NETWORK";
		if (errCode == 204)
			return "NO_FILL";
		if (errCode == -6)
			return "UNABLE_TO_RENDER_AD";
		if (errCode == -7)
			return "INVALID_ZONE";
		if (errCode == -8)
			return "INVALID_AD_TOKEN";
		if (errCode == -1)
			return "UNSPECIFIED_ERROR";
		if (errCode == -300)
			return "INCENTIVIZED_NO_AD_PRELOADED";
		if (errCode == -400)
			return "INCENTIVIZED_UNKNOWN_SERVER_ERROR";
		if (errCode == -500)
			return "INCENTIVIZED_SERVER_TIMEOUT";
		if (errCode == -600)
			return "INCENTIVIZED_USER_CLOSED_VIDEO";
		if (errCode == -800)
			return "INVALID_RESPONSE";
		if (errCode == -900)
			return "INVALID_URL";
		if (errCode == -700)
			return "UNABLE_TO_PREPARE_NATIVE_AD";
		if (errCode == -702)
			return "NATIVE_AD_IMPRESSION_ALREADY_TRACKED";
		if (errCode == -200)
			return "UNABLE_TO_PRECACHE_RESOURCES";
		if (errCode == -201)
			return "UNABLE_TO_PRECACHE_IMAGE_RESOURCES";
		if (errCode == -202)
			return "UNABLE_TO_PRECACHE_VIDEO_RESOURCES";
		return "unknow";

	}

	/**
	 * Synchronized so concurrent calls from Unity cannot interleave updates to m_methodName and
	 * m_isrewardvideo. While subscribed, "showInt" is answered at once with "noIntCache" and
	 * m_methodName is left unchanged.
	 */
	public synchronized void unityCallJava(String methodName)
	{

		Log.i(TAG, "methodName=" + methodName);
		if (isBuy) {
			if (methodName.equals("showInt")) {
				Log.i(TAG, "已经订阅了  不出广告了 return");
				listener.call("noIntCache");
				return;
			}

		}
		m_methodName = methodName;
		Log.i(TAG, methodName);


		if (methodName.equals("showInt")) {

			// Runs on the calling thread, unlike the rewarded video, which is shown through
			// runOnUiThread.
			showAd();
		} else {
			// Captured only once, so later calls from other threads keep the first looper.
			if (mylooper == null) {
				mylooper = Looper.myLooper();
			}
			// Cleared on every non-interstitial request, so a name other than "showVideo", or a
			// video with nothing cached, leaves no video result to be reported.
			m_isrewardvideo = false;
			if (methodName.equals("showVideo")) {
				if (MoPubRewardedVideos.hasRewardedVideo("YOUR_MOPUB_REWARDED_AD_UNIT_ID")) {
					m_isrewardvideo = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "播放视频广告");
							MoPubRewardedVideos.showRewardedVideo("YOUR_MOPUB_REWARDED_AD_UNIT_ID");
						}
					});
				} else {
					// Nothing is sent to the listener here, so Unity gets no reply when no video
					// is cached.
					Log.i(TAG, "没有缓存");
				}

			}
		}


	}

	/**
	 * Has to be called before any ad call, since showAd and the ad callbacks call listener without
	 * a null check.
	 */
	public void unitySetListener(JavaCallUnity listener)
	{
		this.listener = listener;
	}

	private void onUiShowAd()
	{
		// Delays showAd by 2000 ms through handler.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				showAd();
			}
		}, 2 * 1000);

	}

	/**
	 * Shows the interstitial only if one is ready and, unlike showAd, tells Unity nothing
	 * otherwise.
	 */
	private void showIntAd() {
		if (interstitial != null && interstitial.isReady() ) {
			Log.i(TAG, "出的广告是全屏");
			interstitial.show();
		}

	}
	private void showAd()
	{
		Log.i(TAG, "准备出广告");

		if (interstitial != null && interstitial.isReady() ) {
			Log.i(TAG, "出的广告是全屏");
			interstitial.show();
		} else {
			// Tells Unity at once that no interstitial is ready to show.
			listener.call("noIntCache");
		}


	}

	/**
	 * Does nothing before MoPub is initialized or while subscribed; otherwise it destroys any
	 * earlier interstitial and loads a fresh one whose listener reloads on failure and after
	 * dismissal.
	 */
	private void preLoadInt()
	{
		if (!MoPub.isSdkInitialized() ) {
			Log.i(TAG, "loadint mopub 没有初始化好");
			return;
		}
		if (isBuy) {
			Log.i(TAG, "loadint 已经订阅了 不加载广告了");
			return;
		}

		Log.i(TAG, "开始加载全屏");
		if (interstitial != null) {
			interstitial.destroy();
		}
		interstitial = new MoPubInterstitial(MainActivity.this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");
		interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
				Log.i(TAG, "全屏加载成功");
				logger.logEvent("ad_mpb_int_loaded");
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
				Log.i(TAG, "全屏加载失败 " + errorCode.toString());
				logger.logEvent("ad_mpb_int_load_fail");
				//广告加载失败10秒后再调用
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						preLoadInt();
					}
				}, 10 * 1000);
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial) {
				logger.logEvent("ad_mpb_int_show");
			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial interstitial) {
				logger.logEvent("ad_mpb_int_click");
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				logger.logEvent("ad_mpb_int_close");
				// Reloads before reporting, so the next interstitial is already loading when Unity
				// resumes.
				preLoadInt();
				// Echoes the name back only if the last request was "showInt", so a dismissal that
				// follows a later video request is not reported.
				if (m_methodName.equals("showInt")) {
					listener.call(m_methodName);
				}

			}
		});

		interstitial.load();

	}

	/**
	 * Registers a new listener for all rewarded videos on each call, then starts loading the ad
	 * unit; synchronized as it is also reached from callbacks.
	 */
	private synchronized void preLoadVideo()
	{

		if (!MoPub.isSdkInitialized() ) {
			Log.i(TAG, "loadvideo mopub 没有初始化好");
			return;
		}
		if (isBuy) {
			Log.i(TAG, "loadvideo 已经订阅了 不加载广告了");
			return;
		}


		Log.i(TAG, "开始加载视频");
		MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
			@Override
			public void onRewardedVideoClicked(@NonNull String adUnitId) {
				logger.logEvent("ad_mpb_video_click");
			}

			@Override
			public void onRewardedVideoClosed(@NonNull String adUnitId) {
				Log.i(TAG, "视频关闭 1");
				logger.logEvent("ad_mpb_video_close");
				if (m_isrewardvideo) {


					// Runs the result on mylooper, the thread that requested the video, rather
					// than the callback's thread.
					new Handler(mylooper).post(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i(TAG, "视频关闭 2");
							// isComplete is true only if a completion callback came after the last
							// start, so an early close reports "closeContinueFail".
							if (isComplete)
							{
								Log.i(TAG, "视频关闭 3");
								listener.call(m_methodName);

							} else
							{
								Log.i(TAG, "视频关闭 4");
								listener.call("closeContinueFail");
							}

						}
					});

				}
				// Reloads after every close, whether or not this activity asked for the video.
				preLoadVideo();
			}

			@Override
			public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
				logger.logEvent("ad_mpb_video_completed");
				if (m_isrewardvideo ) {
					isComplete = true;
				}

			}

			@Override
			public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
				Log.i(TAG, "视频加载失败 " + errorCode.toString());
				logger.logEvent("ad_mpb_video_load_fail");
				//广告加载失败10秒后再调用
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						preLoadVideo();
					}
				}, 10 * 1000);
			}

			@Override
			public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
				Log.i(TAG, "视频加载成功 ");
				logger.logEvent("ad_mpb_video_loaded");
			}

			@Override
			public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
				Log.i(TAG, "视频播放失败   ");
				logger.logEvent("ad_mpb_video_play_error");

				// A playback error only reloads; Unity is not told, and m_isrewardvideo stays as
				// it was.
				preLoadVideo();
			}

			@Override
			public void onRewardedVideoStarted(@NonNull String adUnitId) {
				logger.logEvent("ad_mpb_video_play_start");
				isComplete = false;
			}
		});

		MoPubRewardedVideos.loadRewardedVideo("YOUR_MOPUB_REWARDED_AD_UNIT_ID"
		);

	}
}
