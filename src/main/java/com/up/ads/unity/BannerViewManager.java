/*
 * Shows up to two banner ads, one at the top and one at the bottom of the screen. Each banner sits
 * in its own FrameLayout, which is added to the activity's WindowManager as a panel window instead
 * of into the game's view tree. showBanner(String,int) keeps one BannerWrapper per placement id in
 * mWrappers and creates the slot's frame on first use. It then attaches the banner view at once,
 * or waits for the wrapper's display callback, which innerCallback uses to attach it. Each frame's
 * tag names the placement that owns it, and the hide flags hold the caller's last request. After a
 * view is attached, delayed tasks position the windows; they act only while isAppFocus is true and
 * are rescheduled from onApplicationFocus.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.strings.AdKeys;
import com.up.ads.wrapper.banner.BannerAdWrapper;
import com.up.ads.wrapper.banner.UPBannerAdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BannerViewManager {
    /**
     * Slot codes stored in BannerWrapper.position and compared throughout: 1 selects
     * bottomFrameLayout and 0 selects topFrameLayout.
     */
    protected static final int Banner_Layout_Bottom = 1;
    protected static final int Banner_Layout_Top = 0;
    /**
     * Static, so it is shared by every instance, and it is written only by onApplicationFocus. It
     * starts false, so no delayed layout update does any work until the first
     * onApplicationFocus(true).
     */
    protected static boolean isAppFocus;
    /**
     * Created on the UI thread by createFrameView and null until then, or again after adding it to
     * the window failed. Its tag is the placement id that currently owns the bottom slot.
     */
    private FrameLayout bottomFrameLayout;
    /**
     * Vertical offset in pixels for the top window, applied by updateTopViewLayout. It stays 0
     * unless setTopBannerTopPadding accepts a value, and 0 means no offset.
     */
    private int mTopPadding;
    private PolyProxyCallback polyProxyCallback;
    /**
     * Top-slot counterpart of bottomFrameLayout: created lazily, null on failure, with its tag
     * naming the owning placement.
     */
    private FrameLayout topFrameLayout;
    /**
     * The caller's last request for the top slot, set by hideBanner and cleared by showBanner.
     * While it is true, onBannerDisplayed will not attach a freshly loaded banner, and
     * onApplicationFocus hides the slot again.
     */
    private boolean isHideTopBanner;
    private boolean isHideBottomBanner;
    /**
     * Held weakly so this manager does not keep the activity alive. Every UI path checks get() for
     * null first and does nothing in that case.
     */
    private WeakReference<Activity> mGameActivity;
    /**
     * Set when a delayed bottom layout update is scheduled and cleared only when that update runs
     * with focus. If focus was missing when it ran, the flag stays true and
     * onApplicationFocus(true) schedules it again.
     */
    private boolean isUpdatingBottomBannerLayout;
    private boolean isUpdatingTopBannerLayout;
    /**
     * The single queued orientation retry for the bottom layout, or null when none is queued.
     */
    private Runnable mDelayRunner;
    /**
     * Number of bottom-layout retries since the orientation last settled;
     * tryToDelayUpdateBottomViewLayout uses it to stop retrying.
     */
    private int mDelayRunnerCount;
    /**
     * Maps placement id to wrapper. It is created lazily by showBanner(String,int), and
     * removeBanner handles it being null. A frame only exists after that method has run, so the
     * hide and show view helpers can read it without a null check.
     */
    private Map<String, BannerWrapper> mWrappers;

    /**
     * Set as the listener on every wrapper created in showBanner(String,int). It forwards wrapper
     * events to this manager's frames and to polyProxyCallback.
     */
    private BannerWrapper.BannerWrapperListener innerCallback = new BannerWrapper.BannerWrapperListener() {
        @Override
        public void onBannerClicked(BannerWrapper bannerWrapper) {
            if (polyProxyCallback != null) {
                // The placement id is appended to the click message prefix and also passed as the
                // third argument.
                polyProxyCallback.onCallback(AdKeys.CLICK_TYPE, AdKeys.CLICK_MESSAGE_PREFIX + bannerWrapper.placementId, bannerWrapper.placementId);
            }
        }

        @Override
        public boolean isBannerRegistered(String placementId) {
            // A placement counts as registered only while it is still in mWrappers. After
            // removeBanner drops it, that wrapper's display events are ignored by onDisplayed.
            if (mWrappers != null && placementId != null && mWrappers.get(placementId) != null) {
                return true;
            }
            return false;
        }

        @Override
        public void onBannerDisplayed(BannerWrapper bannerWrapper) {
            // onDisplayed sets pendingAdd just before calling here. Every early return below
            // leaves it true, so a later showBanner(String,int) can still attach the view.
            if (bannerWrapper.pendingAdd) {
                if ((bannerWrapper.position == Banner_Layout_Top) && topFrameLayout != null) {
                    if (isHideTopBanner) {
                        return;
                    }
                    Object tag = topFrameLayout.getTag();
                    // The frame may have been taken over by another placement since this banner
                    // was requested. For example, if "b" now owns the top frame, a late display of
                    // "a" is not attached.
                    if (tag == null || !(tag instanceof String) || !tag.equals(bannerWrapper.placementId)) {
                        return;
                    }
                    // Cleared before attaching so that the display callback below fires, and so
                    // that showBanner(String,int) does not attach the view a second time.
                    bannerWrapper.pendingAdd = false;
                    addAdView(topFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Top, bannerWrapper.placementId);
                    updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);
                } else if ((bannerWrapper.position == Banner_Layout_Bottom) && bottomFrameLayout != null) {
                    if (isHideBottomBanner) {
                        return;
                    }
                    Object tag = bottomFrameLayout.getTag();
                    if (tag == null || !(tag instanceof String) || !tag.equals(bannerWrapper.placementId)) {
                        return;
                    }
                    bannerWrapper.pendingAdd = false;
                    addAdView(bottomFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Bottom, bannerWrapper.placementId);
                    updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                }

                // The display event is reported only when one of the branches above attached the
                // view. If the slot's frame does not exist yet, pendingAdd stays true and nothing
                // is reported.
                if (polyProxyCallback != null && !bannerWrapper.pendingAdd) {
                    polyProxyCallback.onCallback(AdKeys.DISPLAY_TYPE, AdKeys.DISPLAY_MESSAGE_PREFIX + bannerWrapper.placementId, bannerWrapper.placementId);
                }
            }
        }
    };

    /**
     * Replaces whatever the frame holds with childView on the UI thread and retags the frame with
     * expectId. It does nothing when childView is already a child of a frame tagged expectId, or
     * of any frame when expectId is null.
     */
    private void addAdView(final ViewGroup viewParent, final View childView, int position, final String expectId) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        if (childView != null && viewParent != null) {
            Object tag = viewParent.getTag();
            if (tag instanceof String) {
                String strTag = (String) tag;
                // Already attached to this container: nothing to do
                if (expectId == null || strTag.equals(expectId)) {
                    // The children are compared by identity, which avoids removing and re-adding
                    // the same banner view.
                    int count = viewParent.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (viewParent.getChildAt(i) == childView) {
                            return;
                        }
                    }
                }
            }
        }

        Activity activity = mGameActivity.get();
        if (!(viewParent == null || childView == null || mGameActivity == null)) {
            // The view wraps its content and is centered horizontally. The frame's window is
            // MATCH_PARENT wide (see createWindowParams), so a banner narrower than the screen
            // sits in the middle.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tag is written only when the runnable runs, so until then the
                        // frame's tag may still name the previous owner.
                        viewParent.setTag(expectId);
                        // A frame holds at most one banner; clearing it also detaches a banner of
                        // the placement that owned it before. The hide path relies on this when it
                        // reads child 0.
                        viewParent.removeAllViews();
                        // The frame may have been left GONE by createFrameView or by an earlier
                        // hide. Callers check the hide flag before attaching, so the frame is made
                        // visible here.
                        if (viewParent.getVisibility() == View.INVISIBLE || viewParent.getVisibility() == View.GONE) {
                            viewParent.setVisibility(View.VISIBLE);
                        }
                        viewParent.addView(childView, layoutParams);
                        viewParent.requestLayout();
                        viewParent.postInvalidate();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each frame becomes a separate window over the activity. Exceptions from
     * WindowManager.addView reach the caller, and createFrameView catches them.
     */
    private void addToWindow(final View view, int gravity) {
        if (mGameActivity != null && mGameActivity.get() != null) {
            ((WindowManager) mGameActivity.get().getSystemService(Context.WINDOW_SERVICE)).addView(view, createWindowParams(gravity));
        }
    }

    /**
     * Creates at most one frame per slot. The null check is repeated inside the runnable because
     * two calls made before the UI thread runs can both pass the outer check. Off the UI thread
     * the frame field stays null until the posted runnable runs.
     */
    private void createFrameView(final int position, final String expectId) {
        if (mGameActivity == null) {
            return;
        }

        if (mGameActivity.get() != null) {
            final Activity activity = mGameActivity.get();
            Runnable r;
            if (position == Banner_Layout_Top) {
                if (topFrameLayout != null) {
                    return;
                }

                r = new Runnable() {
                    @Override
                    public void run() {
                        if (topFrameLayout != null) {
                            return;
                        }
                        topFrameLayout = new FrameLayout(activity);
                        try {
                            try {
                                addToWindow(topFrameLayout, Gravity.TOP | Gravity.LEFT);
                                topFrameLayout.setTag(expectId);
                            } catch (Throwable throwable) {
                                // Adding to the window failed, so the frame is dropped and the
                                // next showBanner(String,int) tries to create it again.
                                topFrameLayout = null;
                                throwable.printStackTrace();
                            }
                        } finally {
                            if (topFrameLayout != null) {
                                // A new frame starts GONE. addAdView or showBannerView makes it
                                // visible once there is something to show.
                                topFrameLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                };

            } else if (position == Banner_Layout_Bottom) {
                if (bottomFrameLayout != null) {
                    return;
                }

                r = new Runnable() {
                    @Override
                    public void run() {
                        if (bottomFrameLayout != null) {
                            return;
                        }
                        bottomFrameLayout = new FrameLayout(activity);
                        // Used only in the log line written when adding the bottom window fails.
                        String errorMessage = "addAdView bottomview Throwable \uff1a";
                        try {
                            try {
                                addToWindow(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                                bottomFrameLayout.setTag(expectId);
                            } catch (Throwable throwable) {
                                PolyProxy.unityLogi("banner ====>", errorMessage + throwable);
                                bottomFrameLayout = null;
                                throwable.printStackTrace();
                            }
                        } finally {
                            if (bottomFrameLayout != null) {
                                bottomFrameLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                };
            } else {
                return;
            }

            activity.runOnUiThread(r);
        }
    }

    /**
     * Builds parameters for a full-width, content-height, translucent panel window. NOT_FOCUSABLE
     * and NOT_TOUCH_MODAL let key focus stay with the game and send touches outside the banner to
     * the windows behind it. LAYOUT_IN_SCREEN places the window relative to the whole screen. The
     * gravity picks the anchor edge; updateBottomViewLayout uses TOP|LEFT with an explicit y.
     */
    private WindowManager.LayoutParams createWindowParams(int gravity) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = gravity;

        return layoutParams;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a back key. Otherwise it reads a
     * system dimen resource chosen by orientation and by tablet or phone, returning 0 if that
     * resource id is not found.
     */
    private int getNavBarHeight(Context context) {
        int resourceId;
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (hasMenuKey || hasBackKey) {
            return 0;
        } else {
            Resources resources = context.getResources();
            int orientation = resources.getConfiguration().orientation;
            if (isTablet(context)) {
                // Tablets use the landscape or portrait height resource.
                resourceId = resources.getIdentifier(orientation != Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
            } else {
                // Phones in landscape read the width resource instead of a height.
                resourceId = resources.getIdentifier(orientation != Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_width" : "navigation_bar_height", "dimen", "android");
            }

            return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        }
    }

    /**
     * Returns the full display size in pixels, system bars included. API 17 and later use
     * getRealSize, API 14 to 16 call the raw width and height getters by reflection, and if
     * reflection fails or the API is older the point stays (0,0).
     */
    private Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Method mGetRawW = Display.class.getMethod("getRawWidth");
                final Method mGetRawH = Display.class.getMethod("getRawHeight");
                //noinspection JavaReflectionInvocation
                point.x = (Integer) mGetRawW.invoke(display);
                //noinspection JavaReflectionInvocation
                point.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        }
        return point;
    }

    /**
     * Records the hide request and hides the frame. With isResume true the frame is hidden and the
     * hidden event is sent even when it is already not visible. When the slot has no frame, only
     * the flag is set and a "will be invisible" event is sent.
     */
    private void hideBanner(int position, boolean isResume) {
        FrameLayout bannerFrameLayout;
        if (position == Banner_Layout_Top && topFrameLayout != null) {
            isHideTopBanner = true;
            // The frame is already hidden and this call does not force it, so it returns; the flag
            // stays set.
            if (topFrameLayout.getVisibility() != View.VISIBLE) {
                if (!isResume) {
                    return;
                }
            }

            bannerFrameLayout = topFrameLayout;
        } else if (position != Banner_Layout_Bottom || bottomFrameLayout == null) {
            if (position == Banner_Layout_Bottom) {
                isHideBottomBanner = true;
                if (polyProxyCallback == null) {
                    return;
                }

                polyProxyCallback.onCallback(AdKeys.HIDE_BOTTOM_TYPE, "BottomBanner will be invisible", "");
                return;
            } else if (position == Banner_Layout_Top) {
                isHideTopBanner = true;
                if (polyProxyCallback == null) {
                    return;
                }

                polyProxyCallback.onCallback(AdKeys.HIDE_TOP_TYPE, "TopBanner will be invisible", "");
                return;
            }
            // Any unknown position code changes nothing and sends no event.
            return;
        } else {
            isHideBottomBanner = true;
            if (bottomFrameLayout.getVisibility() != View.VISIBLE) {
                if (!isResume) {
                    return;
                }
            }

            bannerFrameLayout = bottomFrameLayout;
        }

        hideBannerView(bannerFrameLayout, isResume);
    }

    /**
     * Marks the owning wrapper as hidden, then sets the frame GONE on the UI thread and reports
     * which slot was hidden.
     */
    private void hideBannerView(final ViewGroup viewGroup, final boolean isResume) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        final Object tag = viewGroup.getTag();
        if (tag != null && tag instanceof String) {
            String placementId = (String) tag;
            BannerWrapper bannerWrapper = mWrappers.get(placementId);
            if (bannerWrapper != null && !bannerWrapper.isBannerHidden()) {
                bannerWrapper.setBannerHide(true);
            }
        }

        Activity activity = mGameActivity.get();
        if (viewGroup != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Visibility is checked again on the UI thread because it may have changed
                    // after posting. isResume forces the hide and the event even when the frame is
                    // already gone.
                    if (viewGroup.getVisibility() == View.VISIBLE || isResume) {
                        // Cancels any running view animation on the frame and on its banner before
                        // hiding them.
                        viewGroup.clearAnimation();
                        if (viewGroup.getChildCount() > 0) {
                            viewGroup.getChildAt(0).clearAnimation();
                        }

                        viewGroup.setVisibility(View.GONE);

                        if (polyProxyCallback != null) {
                            // The frame object decides which event is sent; any frame other than
                            // the top one is reported as bottom.
                            if (viewGroup == topFrameLayout) {
                                polyProxyCallback.onCallback(AdKeys.TOP_HIDDEN_TYPE, AdKeys.TOP_HIDDEN_MESSAGE, "");
                            } else {
                                polyProxyCallback.onCallback(AdKeys.BOTTOM_HIDDEN_TYPE, AdKeys.BOTTOM_HIDDEN_MESSAGE, "");
                            }
                        }

                        if (AdsReporter.isEnabled()) {
                            boolean isTopBanner = viewGroup == topFrameLayout;
                            String placementId = (tag != null && tag instanceof String) ? (String) tag : null;
                            DebugLog.logInfo(placementId, null, isTopBanner ? "hide top banner" : "hide bottom banner");
                        }
                    }
                }
            });
        }
    }

    private boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * True for the large and xlarge screen size classes.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Clears the slot's hide flag and makes its frame visible. With isResume true, showBannerView
     * runs even if the frame is already visible, which also unhides the wrapper. Without a frame
     * only the flag is cleared, so a later display callback may attach the banner.
     */
    private void showBanner(int position, boolean isResume) {
        if (position == Banner_Layout_Top && topFrameLayout != null) {
            isHideTopBanner = false;
            if (!isResume && topFrameLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            showBannerView(topFrameLayout);
        } else if (position == Banner_Layout_Bottom && bottomFrameLayout != null) {
            isHideBottomBanner = false;
            if (!isResume && bottomFrameLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            showBannerView(bottomFrameLayout);
        } else if (position == Banner_Layout_Bottom) {
            isHideBottomBanner = false;
        } else if (position == Banner_Layout_Top) {
            isHideTopBanner = false;
        }
    }

    /**
     * Unlike hideBannerView, this sends no event to polyProxyCallback.
     */
    private void showBannerView(final ViewGroup viewGroup) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Object tag = viewGroup.getTag();
        if (tag != null && tag instanceof String) {
            String placementId = (String) tag;
            BannerWrapper bannerWrapper = mWrappers.get(placementId);
            if (bannerWrapper != null && bannerWrapper.isBannerHidden()) {
                bannerWrapper.setBannerHide(false);
            }
        }

        Activity activity = mGameActivity.get();
        if (viewGroup != null && mGameActivity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewGroup.getVisibility() == View.INVISIBLE || viewGroup.getVisibility() == View.GONE) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // Retries the bottom layout update until the screen size matches the activity orientation
    private void tryToDelayUpdateBottomViewLayout(final View view) {
        // Without focus it stops retrying and marks the update as pending, so
        // onApplicationFocus(true) starts over through updateWindowViewToBottom with the count
        // reset.
        if (!isAppFocus) {
            isUpdatingBottomBannerLayout = true;
            mDelayRunnerCount = 0;
        } else if (mDelayRunnerCount <= 30) {
            mDelayRunnerCount += 1;
            // Cancels a retry that is already queued, so only one stays pending.
            if (mDelayRunner != null) {
                TaskScheduler.cancel(mDelayRunner);
                mDelayRunner = null;
            }

            mDelayRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared first so that a nested retry from updateBottomViewLayout does
                        // not try to cancel the runnable that is running now.
                        mDelayRunner = null;
                        updateBottomViewLayout(view);
                    } catch (Throwable ignored) {
                    }
                }
            };

            TaskScheduler.scheduleDelayed(mDelayRunner, 600);
        }
    }

    /**
     * Places the bottom window by giving an explicit y measured from the screen top instead of
     * relying on gravity.
     */
    private void updateBottomViewLayout(View view) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = getRealScreenSize(activity);
        // The screen size does not yet match the recorded activity orientation, meaning a rotation
        // is still in progress. For example, portrait is expected but 1920x1080 is reported, so
        // the update is retried later.
        if (BaseProxy.sActivityOrentation == Configuration.ORIENTATION_PORTRAIT && point.x > point.y || BaseProxy.sActivityOrentation == Configuration.ORIENTATION_LANDSCAPE && point.x < point.y) {
            tryToDelayUpdateBottomViewLayout(view);
            return;
        }
        // Settled: the next rotation gets its own retries.
        mDelayRunnerCount = 0;

        int navBarHeight = getNavBarHeight(activity);
        if (navBarHeight >= 0) {
            // TOP gravity with y = screen height minus view height puts the banner's lower edge at
            // the physical bottom. For example, with a screen height of 1920 and a 150 px view, y
            // is 1770.
            WindowManager.LayoutParams layoutParams = createWindowParams(Gravity.TOP | Gravity.LEFT);
            int viewHeight = view.getHeight();
            // The height is still 0 before the first layout pass, so the measured height is used.
            // If both are 0 it returns and the window keeps its current position.
            if (viewHeight == 0) {
                viewHeight = view.getMeasuredHeight();
            }

            if (viewHeight == 0) {
                return;
            }
            layoutParams.y = point.y - viewHeight;

            // The width is narrowed only when the view is wider than the screen; otherwise
            // MATCH_PARENT from createWindowParams stays.
            if (view.getWidth() > point.x) {
                layoutParams.width = point.x;
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            try {
                // The window is updated only when its on-screen top differs from the target y.
                // When y already matches, a width change alone is not applied.
                if (layoutParams.y != location[1]) {
                    wm.updateViewLayout(view, layoutParams);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (AdsReporter.isEnabled()) {
            Object tag = view.getTag();
            String placementId = (tag != null && tag instanceof String) ? (String) tag : null;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            DebugLog.logDebug(placementId, null, "updateBottomViewLayout(),screenHeight: " + point.y + ", top: " + location[1]);
        }
    }

    /**
     * Updates the top window only when it is wider than the screen or a top padding is set. It
     * then sets the width to the screen width and y to mTopPadding; for example, a padding of 80
     * puts the banner 80 px below the top edge.
     */
    private void updateTopViewLayout(View view) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        Activity activity = mGameActivity.get();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = getRealScreenSize(activity);

        boolean needTopPadding = false;
        if (mTopPadding != 0) {
            needTopPadding = true;
        }

        if (view.getWidth() > point.x || needTopPadding == true) {
            WindowManager.LayoutParams layoutParams = createWindowParams(Gravity.TOP | Gravity.LEFT);
            layoutParams.width = point.x;
            if (needTopPadding) {
                layoutParams.y = mTopPadding;
            }

            try {
                wm.updateViewLayout(view, layoutParams);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (AdsReporter.isEnabled()) {
            Object tag = view.getTag();
            String placementId = (tag != null && tag instanceof String) ? (String) tag : null;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            DebugLog.logDebug(placementId, null, "updateTopViewLayout(),left: " + location[0] + ", top: " + location[1]);
        }
    }

    /**
     * Marks the bottom layout as pending and updates it after 300 ms on TaskScheduler. If the app
     * has no focus then, the flag stays set for onApplicationFocus.
     */
    private void updateWindowViewToBottom(final View view, int gravity) {
        isUpdatingBottomBannerLayout = true;
        TaskScheduler.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingBottomBannerLayout = false;
                        updateBottomViewLayout(view);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 300);
    }

    /**
     * Same scheme as the bottom slot, but posted on the frame itself with a 200 ms delay.
     */
    private void updateWindowViewToTop(final View view, int gravity) {
        isUpdatingTopBannerLayout = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingTopBannerLayout = false;
                        updateTopViewLayout(view);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 200);
    }

    /**
     * Forces isResume, so the hidden event is sent even if the banner is already hidden.
     */
    protected void hideBanner(int position) {
        hideBanner(position, true);
    }

    /**
     * Must be called on focus changes: it is the only writer of isAppFocus, and it replays layout
     * updates and hides that were skipped while the app had no focus.
     */
    protected void onApplicationFocus(boolean hasfocus) {
        isAppFocus = hasfocus;

        PolyProxy.unityLogi("banner ====>", "onApplicationFocus hasfocus: " + hasfocus);

        if (isAppFocus) {
            // A pending layout update is replayed only for a slot the caller has not hidden. The
            // pending flag is cleared in either case.
            if (isUpdatingBottomBannerLayout) {
                isUpdatingBottomBannerLayout = false;
                if (bottomFrameLayout != null && !isHideBottomBanner) {
                    updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                }
            }

            if (isUpdatingTopBannerLayout) {
                isUpdatingTopBannerLayout = false;
                if (topFrameLayout != null && !isHideTopBanner) {
                    updateWindowViewToTop(topFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
                }
            }

            // Applies the hide request again after focus returns. On API 26 and later the frame is
            // shown first and hidden 150 ms later. showBanner clears isHideTopBanner in that step,
            // so for those 150 ms the slot counts as not hidden until the delayed hideBanner sets
            // the flag again.
            if (isHideTopBanner && topFrameLayout != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    showBanner(Banner_Layout_Top, false);
                    TaskScheduler.scheduleDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner(Banner_Layout_Top, false);
                        }
                    }, 150);
                } else {
                    hideBanner(Banner_Layout_Top, false);
                }
            }

            // Same sequence for the bottom slot.
            if (isHideBottomBanner && bottomFrameLayout != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    showBanner(Banner_Layout_Bottom, false);
                    TaskScheduler.scheduleDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner(Banner_Layout_Bottom, false);
                        }
                    }, 150);
                } else {
                    hideBanner(Banner_Layout_Bottom, false);
                }
            }

        }
    }

    /**
     * Empties and hides the frame on the UI thread. The frame stays in its window and its tag is
     * not changed.
     */
    protected void removeAdViewFrom(final ViewGroup viewGroup) {
        if (viewGroup != null && mGameActivity != null && mGameActivity.get() != null) {
            mGameActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        viewGroup.removeAllViews();
                        viewGroup.setVisibility(View.GONE);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * With no map yet, the failure event is sent at once. Otherwise the lookup and cleanup run as
     * a task on TaskScheduler, and exactly one remove event is sent: the success prefix when a
     * wrapper was found, the plain prefix when none was.
     */
    protected void removeBanner(final String placementId) {
        if (mWrappers == null) {
            if (polyProxyCallback != null) {
                polyProxyCallback.onCallback(AdKeys.REMOVE_TYPE, AdKeys.REMOVE_MESSAGE_PREFIX + placementId, placementId);
            }
            return;
        }

        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                BannerWrapper bannerWrapper = null;
                View bannerView = null;
                // Locks the map the same way showBanner(String,int) does, so the check, the
                // removal and the destroy run as one step relative to it. The view is read before
                // destroy is called.
                synchronized (mWrappers) {
                    if (mWrappers.containsKey(placementId)) {
                        bannerWrapper = mWrappers.remove(placementId);
                        if (bannerWrapper != null) {
                            bannerView = bannerWrapper.getBannerView();
                            bannerWrapper.destroy();
                        }
                    }
                }

                if (bannerWrapper != null) {
                    // The frame is cleared only while it holds this banner or is tagged for this
                    // placement. A frame that another placement took over keeps that one's banner.
                    if (bannerWrapper.position == Banner_Layout_Top) {
                        // The frame is cleared only while it holds this banner or is tagged for
                        // this placement.
                        if (topFrameLayout != null && (topFrameLayout.indexOfChild(bannerView) >= 0 || placementId.equals(topFrameLayout.getTag()))) {
                            removeAdViewFrom(topFrameLayout);
                        }
                    } else if (bannerWrapper.position == Banner_Layout_Bottom) {
                        if (bottomFrameLayout != null && (bottomFrameLayout.indexOfChild(bannerView) >= 0 || placementId.equals(bottomFrameLayout.getTag()))) {
                            removeAdViewFrom(bottomFrameLayout);
                        }
                    }
                    // Success is reported once the wrapper is removed, whether or not a frame was
                    // cleared.
                    if (polyProxyCallback != null) {
                        polyProxyCallback.onCallback(AdKeys.REMOVE_TYPE, AdKeys.REMOVE_SUCCESS_MESSAGE_PREFIX + placementId, placementId);
                    }
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logWarning(placementId, null, "removeBanner() success");
                    }
                } else {
                    if (polyProxyCallback != null) {
                        polyProxyCallback.onCallback(AdKeys.REMOVE_TYPE, AdKeys.REMOVE_MESSAGE_PREFIX + placementId, placementId);
                    }
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logWarning(placementId, null, "removeBanner() fail, bannerWrapper is null.");
                    }
                }
            }
        });
    }

    /**
     * Only the reference changes here. Frames and wrappers created with the previous activity are
     * not recreated.
     */
    protected void setGameActivity(Activity activity) {
        if (mGameActivity != null) {
            mGameActivity.clear();
        }

        mGameActivity = new WeakReference<>(activity);
    }

    protected void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        this.polyProxyCallback = polyProxyCallback;
    }

    /**
     * A new value is stored only on one device model, matched by its build device, brand and model
     * strings. Everywhere else mTopPadding stays 0, and the value takes effect at the next
     * updateTopViewLayout.
     */
    protected void setTopBannerTopPadding(int padding) {
        if (mTopPadding != padding) {
            if (android.os.Build.DEVICE.equals("HWEML") && android.os.Build.BRAND.equals("HUAWEI") && android.os.Build.MODEL.equals("EML-AL00")) {
                mTopPadding = padding;
            }
        }
    }

    /**
     * Main entry point: registers or reuses the placement's wrapper, makes sure the slot's frame
     * exists, claims the frame for this placement and attaches or unhides the banner.
     */
    protected void showBanner(String placementId, int position) {
        if (mGameActivity == null || mGameActivity.get() == null) {
            return;
        }

        if (mWrappers == null) {
            // Created on the first show with an initial capacity of 4.
            mWrappers = new ConcurrentHashMap<>(4);
        }

        BannerWrapper bannerWrapper = null;
        synchronized (mWrappers) {
            if (mWrappers.containsKey(placementId)) {
                bannerWrapper = mWrappers.get(placementId);
            }
        }

        // A new wrapper gets its position once, here. A later call with the same id reuses this
        // wrapper and its stored position.
        if (bannerWrapper == null) {
            bannerWrapper = new BannerWrapper(mGameActivity.get(), placementId);
            bannerWrapper.placementId = placementId;
            bannerWrapper.position = position;
            bannerWrapper.listener = innerCallback;

            synchronized (mWrappers) {
                mWrappers.put(placementId, bannerWrapper);
            }
        } else if (bannerWrapper.isBannerHidden()) {
            bannerWrapper.setBannerHide(false);
        }

        // On the UI thread runOnUiThread runs at once, so the frame exists below. Off the UI
        // thread it may still be null, and the banner is then attached later through
        // onBannerDisplayed.
        createFrameView(position, placementId);

        Object oTag = null;
        if (position == Banner_Layout_Top) {
            if (topFrameLayout != null) {
                oTag = topFrameLayout.getTag();
            }
        } else {
            if (bottomFrameLayout != null) {
                oTag = bottomFrameLayout.getTag();
            }
        }

        // The frame belongs to another placement. It is retagged for this one, and pendingAdd is
        // set only if this wrapper already has a view. For example, bottom frame tagged "a" plus
        // showBanner("b", 1) with b's view ready gives the tag "b", and b replaces a below.
        if (oTag != null && oTag instanceof String) {
            String tag = (String) oTag;
            // When pendingAdd is already true the retag is skipped, because the block below
            // attaches the view and addAdView sets the tag itself.
            if (!tag.equals(placementId) && !bannerWrapper.pendingAdd) {
                if (position == Banner_Layout_Top) {
                    topFrameLayout.setTag(placementId);
                } else {
                    bottomFrameLayout.setTag(placementId);
                }

                bannerWrapper.pendingAdd = (bannerWrapper.getBannerView() != null);
            }
        }

        // pendingAdd is true after a takeover above, or after an earlier display callback that was
        // blocked by a hide request or by another owner's tag.
        if (bannerWrapper.pendingAdd) {
            bannerWrapper.pendingAdd = false;
            if (bannerWrapper.position == Banner_Layout_Top) {
                isHideTopBanner = false;
                addAdView(topFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Top, placementId);
                updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);
            } else if (bannerWrapper.position == Banner_Layout_Bottom) {
                isHideBottomBanner = false;
                addAdView(bottomFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Bottom, placementId);
                updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
            }
        } else {
            // The frame is already owned by this placement, or is not there yet, so the slot is
            // just unhidden. isResume forces showBannerView.
            showBanner(position, true);
        }
    }

    /**
     * Wraps a BannerAdWrapper that listens to its own ad events and forwards them to listener.
     * listener, position and placementId are set by showBanner(String,int) right after
     * construction.
     */
    private static class BannerWrapper extends BannerAdWrapper implements UPBannerAdListener {
        BannerWrapperListener listener;
        int position;
        String placementId;
        /**
         * True from a display callback until the view is attached to a frame.
         */
        boolean pendingAdd;

        public BannerWrapper(Context context, String placementId) {
            super(context, placementId);
            setUpBannerAdListener(this);
        }

        @Override
        public void onClicked() {
            if (listener != null) {
                listener.onBannerClicked(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Set before the listener runs so innerCallback can see it. If the placement is no
            // longer registered it simply stays true.
            pendingAdd = true;
            if (listener != null && listener.isBannerRegistered(placementId)) {
                listener.onBannerDisplayed(this);
            }
        }

        /**
         * innerCallback, on the manager, is this interface's implementation.
         */
        protected interface BannerWrapperListener {
            void onBannerClicked(BannerWrapper bannerWrapper);

            boolean isBannerRegistered(String placementId);

            void onBannerDisplayed(BannerWrapper bannerWrapper);
        }
    }
}
