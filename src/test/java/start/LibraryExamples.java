package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackendServer;
import com.beldedor.playablead.business.recommend.RecommendLoader;
import com.beldedor.playablead.business.recommend.RecommendManager;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.dorrarex.SDK.download.AbstractDownloadTask;
import com.dorrarex.SDK.download.DownloadConfig;
import com.dorrarex.SDK.download.DownloadRequest;
import com.evtatro.android_independent_video_sdk.data.apkdownload.ApkDownloadHandler;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.data.download.DownloadProgressListener;
import com.evtatro.android_independent_video_sdk.data.download.VideoDownloader;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.mivodor.fetch.HttpFetcher;
import com.mivodor.request.Target;
import com.mivodor.request.api.RequestTask;
import com.mivodor.request.api.Source;
import com.my.target.BannerContent;
import com.my.target.core.models.banners.BannerData;
import com.my.target.core.presenters.BannerPresenter;

import java.io.File;

import mobi.oneway.sdk.core.PlacementManager;
import mobi.oneway.sdk.model.PlacementType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import testenv.SdkTestEnv;

/**
 * Library examples (not a test: its name is outside surefire's default includes; the README's
 * "Library examples" command runs it). Starts the backend stand-in and shows the main job of each
 * SDK fragment that is a library here through its public calls, printing what comes back: the video
 * SDK (an ad click downloads the APK and asks to install it; a video file downloads), the playable
 * SDK, the placement SDK, myTarget's web banner presenter, Mivodor's HttpFetcher and Dorrarex's
 * download task.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExamples {
    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // video SDK: on Wi-Fi an ad click downloads the APK and asks to install it; VideoDownloader fetches a video
        backend.route("/app.apk", r -> new byte[50000]);
        backend.route("/clip.mp4", r -> new byte[20000]);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ApkDownloadHandler.getInstance(activity).onAppClicked(VideoAdModel.parse("{\"id\":\"ad42\",\"cid\":42,"
                + "\"tr\":\"t42\",\"app_name\":\"Tank\",\"pkg_name\":\"com.example.tank\",\"sid\":55,\"icon_url\":\"" + backend.url() + "/icon.png\","
                + "\"landing_url\":\"" + backend.url() + "/app.apk\"}"));
        SdkTestEnv.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        DownloadTask apk = new DownloadTask();
        apk.setId(42);
        File apkFile = new File(DownloadUtils.getFilePath(app, apk));
        System.out.println("[video] apk downloaded: " + apkFile + " (" + apkFile.length() + " bytes), install asked: "
                + shadowOf(activity).getNextStartedActivity());
        String[] video = new String[1];
        new VideoDownloader(app, 3, backend.url() + "/clip.mp4", new DownloadProgressListener() {
            public void onDownloadStart(int taskId) { }
            public void onDownloadProgress(int taskId, long count, long current) { }
            public void onDownloadComplete(int taskId, String filePath) { video[0] = filePath; }
            public void onDownloadError(int taskId, String error) { video[0] = "error " + error; }
        }).startDownload();
        SdkTestEnv.waitFor(() -> video[0] != null);
        System.out.println("[video] video downloaded: " + video[0] + " (" + new File(video[0]).length() + " bytes)");

        // playable SDK: init, preload a playable for a user, isReady, show it, stop
        System.setProperty(RecommendLoader.URL_PROPERTY, backend.url() + "/beldedor/recommend");
        com.beldedor.playablead.business.AppContext.setContext(app);
        RecommendManager playable = RecommendManager.getInstance();
        playable.init("game");
        playable.showRecommend("user-1", 1, true);
        SdkTestEnv.waitFor(() -> playable.isReady("user-1"));
        System.out.println("[playable] isReady(user-1): " + playable.isReady("user-1"));
        playable.closeRecommend("user-1", 1);
        Intent shown = shadowOf(app).getNextStartedActivity();
        PlayableAdModel model = shown.getBundleExtra("playableModelBundle").getParcelable("playableModel");
        System.out.println("[playable] shown: " + shown.getComponent().getClassName() + " playing " + model.name);
        playable.stop();
        System.out.println("[playable] stopped, isReady(user-1): " + playable.isReady("user-1"));

        // placement SDK: init against the placement server's config, then a placement's state
        System.setProperty("oneway.config.url", backend.url() + "/oneway/config");
        mobi.oneway.sdk.core.AppContext.setContext(app);
        mobi.oneway.sdk.core.AppContext.setSdkKey("key-1");
        PlacementManager.initPlacementAsync(PlacementType.rewardedVideo,
                (error, message) -> System.out.println("[oneway] error: " + error + " " + message));
        SdkTestEnv.idle();
        PlacementManager.activateAll();
        SdkTestEnv.waitFor(() -> PlacementManager.isReady(PlacementType.rewardedVideo));
        System.out.println("[oneway] rewardedVideo placement " + PlacementManager.getPlacementId(PlacementType.rewardedVideo)
                + ": " + PlacementManager.getPlacementState(PlacementType.rewardedVideo));

        // myTarget: the web banner presenter loads a banner page into its WebView
        BannerPresenter banner = BannerPresenter.create(activity);
        activity.setContentView(banner.getView());
        banner.load(new BannerContent(new JSONObject("{\"id\":\"b1\"}"), "<p>Tank War</p>"), new BannerData("b1", null, 2f));
        WebView web = (WebView) ((ViewGroup) banner.getView()).getChildAt(0);
        System.out.println("[mytarget] banner page loaded: " + shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Mivodor: HttpFetcher GETs a page and delivers its body
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setSource(new Source(backend.url() + "/ip/zone", new Target() {
            public void onSuccess(String content) { System.out.println("[mivodor] GET /ip/zone: " + content); }
            public void onFailure(RequestTask.Callback callback) { System.out.println("[mivodor] failed: " + callback.getCode()); }
        }));
        fetcher.execute();
        fetcher.deliver();

        // Dorrarex: a download task fetches the main package and checks it against the MD5 the ad config names
        DownloadConfig config = new DownloadConfig(new DownloadConfig.Listener() {
            public void onStart(DownloadRequest r) { }
            public void onSuccess(DownloadRequest r) {
                System.out.println("[dorrarex] downloaded: " + r.getFile() + " (" + r.getFile().length() + " bytes), MD5 "
                        + r.getHash() + " checked");
            }
            public void onFailed(DownloadRequest r) { System.out.println("[dorrarex] failed: " + r.getUrl()); }
        });
        new AbstractDownloadTask(app, new DownloadRequest("main", backend.url() + "/res/main.zip",
                new File(app.getCacheDir(), "main.zip"), "62f00be9e24c14e480177fb6a02e4c3d"), config, false) { }.execute();
        SdkTestEnv.idle();
        backend.stop();
    }
}
