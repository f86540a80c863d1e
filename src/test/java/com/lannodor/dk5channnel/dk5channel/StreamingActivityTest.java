/*
 * Robolectric tests drive StreamingActivity, MainActivity and check_internet against a local HTTP
 * server that is started before each case and stopped after it. The server waits delay ms, then
 * answers 200 on the root path and 404 elsewhere. Both address properties point at it, so a test
 * makes a check fail by setting one property to DOWN or to a missing path. start builds an
 * activity, optionally with no active network, and play fires the surface callbacks and reads the
 * private player, which most tests need before they touch playback.
 */
package com.lannodor.dk5channnel.dk5channel;

import static android.media.MediaPlayer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {
    /**
     * Nothing normally listens on loopback port 1, so connections are refused at once and any
     * check aimed here returns false.
     */
    static final String DOWN = "http://127.0.0.1:1/";
    HttpServer server;
    String up;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    volatile int delay;
    ActivityController<StreamingActivity> controller;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into up below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            // Length -1 sends headers with no body; only the exact root path gets 200, so up plus
            // missing gets 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        up = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Reset before every test, so a test that points a property at DOWN does not carry it into
        // the next one.
        System.setProperty("dk5.server", up);
        System.setProperty("dk5.probe", up);
        // Registers 60000 ms of media with no preparation delay for the activity's address, so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new StreamingActivity().vidAddress),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    StreamingActivity start(boolean network) {
        if (!network) {
            // A null active network is what the no-network cases rely on to get the untitled close
            // dialog.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // setup runs create through resume and visible, so the startup checks have already run
        // when this returns.
        controller = Robolectric.buildActivity(StreamingActivity.class).setup();
        return controller.get();
    }

    MediaPlayer play(StreamingActivity activity) {
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.surface)).getHolder();
        // The fake holder never creates a surface by itself, so each registered callback is told
        // directly.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work posted by the callbacks, so the player read next is already playing.
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    @Test
    public void launcherOpensStreamingAndFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started intent opens a StreamingActivity whose checks pass against the local server,
        // so no dialog shows.
        assertFalse(Robolectric.buildActivity(StreamingActivity.class, next).setup().get().alert.isShowing());
    }

    @Test
    public void playsWithScreenOnAndImmersiveAgainOnResume() {
        StreamingActivity activity = start(true);
        assertTrue(play(activity).isPlaying());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing the flags before pause and resume shows that resume puts uiOptions back.
        activity.decorView.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(activity.uiOptions, activity.decorView.getSystemUiVisibility());
    }

    @Test
    public void startupChecksShowCloseDialog() {
        System.setProperty("dk5.server", DOWN);
        // Network present but server down gives the Unexpected Error title; with no network the
        // dialog has no title at all.
        assertEquals("Unexpected Error", shadowOf(start(true).alert).getTitle());
        StreamingActivity activity = start(false);
        assertTrue(activity.alert.isShowing());
        assertEquals(0, shadowOf(activity.alert).getTitle().length());
    }

    @Test
    public void closeDialogYesFinishesNoStaysBackIgnored() {
        StreamingActivity activity = start(false);
        // Back is ignored while the dialog shows; No dismisses it without finishing, and only Yes
        // finishes the activity.
        activity.alert.onBackPressed();
        assertTrue(activity.alert.isShowing());
        activity.alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.alert.isShowing() || activity.isFinishing());
        activity.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bufferingShowsProgressAndChecksConnectionThenServer() {
        StreamingActivity activity = start(true);
        ShadowMediaPlayer player = shadowOf(play(activity));
        // Rendering start hides the progress bar; each buffering start shows it and reruns the
        // checks.
        player.invokeInfoListener(MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.INVISIBLE, activity.progress.getVisibility());
        player.invokeInfoListener(MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertFalse(activity.alert.isShowing());
        player.invokeInfoListener(MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.INVISIBLE, activity.progress.getVisibility());
        System.setProperty("dk5.server", DOWN);
        player.invokeInfoListener(MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Unexpected Error", shadowOf(activity.alert).getTitle());
        // With both down, Connection Error wins, so the network probe decides the title before the
        // server check.
        System.setProperty("dk5.probe", DOWN);
        player.invokeInfoListener(MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Connection Error", shadowOf(activity.alert).getTitle());
    }

    @Test
    public void videoSizeResizesSurfaceOnlyWhilePlaying() {
        StreamingActivity activity = start(true);
        MediaPlayer player = play(activity);
        final int[] size = new int[1];
        // The fake holder records width times height, so 320 by 180 while paused leaves 0 and 640
        // by 360 while playing gives 230400.
        ReflectionHelpers.setField(activity, "vidHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            public void setFixedSize(int width, int height) {
                size[0] = width * height;
            }
        });
        player.pause();
        activity.onVideoSizeChanged(player, 320, 180);
        player.start();
        assertEquals(0, size[0]);
        activity.onVideoSizeChanged(player, 640, 360);
        assertEquals(640 * 360, size[0]);
    }

    @Test
    public void leavingReleasesPlayerOrFinishesOrOpensLauncher() {
        MediaPlayer player = play(start(true));
        // Pausing while playing releases the player; pausing an already paused player finishes the
        // activity and also releases it; pausing an activity started without network opens
        // MainActivity.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        player = play(start(true));
        player.pause();
        assertTrue(controller.pause().get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Activity activity = start(false);
        controller.pause();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksNeedA2xxAnswerWithinTheTimeout() {
        check_internet check = new check_internet();
        // A 200 passes, a 404 fails, a 1000 ms delay against a 200 ms timeout fails, and a stopped
        // server fails.
        assertTrue(check.Server_Response(1500));
        System.setProperty("dk5.probe", up + "missing");
        assertFalse(check.hasActiveInternetConnection(1500));
        delay = 1000;
        assertFalse(check.Server_Response(200));
        server.stop(0);
        assertFalse(check.Server_Response(1500));
    }
}
