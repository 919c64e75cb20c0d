/*
 * Hosts the Unity player as the activity's whole content view and forwards lifecycle, input,
 * memory and configuration events to it. onCreate builds the player and lays two image views over
 * it as a splash screen, and HideSplash later removes them on the main thread. Every callback
 * dereferences mUnityPlayer, so it relies on onCreate having run first.
 */
package io.quanorex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    /**
     * Splash layers: bg shows a background drawable, and bgView, added after it, draws a centred
     * image on top.
     */
    ImageView bgView,bg;

    /**
     * Can be called from any thread: the removal is posted to the main looper because views may
     * only be changed on the UI thread.
     */
    public void HideSplash() {
        Log.i("tj","hide");
        Handler mainHandler=new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.removeView(bgView);
                mUnityPlayer.removeView(bg);
            }
        });

    }


    public UnityPlayerActivity()
    {
    }

    /**
     * Stores the new intent so a later getIntent() returns it instead of the one that started the
     * activity.
     */
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity; all others follow normal dispatch, which
        // reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on; onLowMemory below notifies Unity at every
        // call.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Pause Unity
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    protected void onStart()
    {
        super.onStart();
        mUnityPlayer.start();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    protected void onDestroy ()
    {
        // Unity is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }

    // onCreate is called first
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before any content is set; requesting a window feature after setContentView
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Created before setContentView and before any other callback that uses it.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        mUnityPlayer.requestFocus();

        bg = new ImageView(this);
        bg.setBackgroundResource(R.drawable.bg);
        // Views added to the player sit above its rendering until HideSplash removes them.
        mUnityPlayer.addView(bg);

        bgView = new ImageView(this);
        bgView.setImageResource(R.drawable.tj);
        bgView.setScaleType(ScaleType.FIT_CENTER);


        mUnityPlayer.addView(bgView);
    }
}
