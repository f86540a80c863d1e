/*
 * Plays a live stream full-screen on a SurfaceView through MediaPlayer, showing a progress bar
 * while it buffers and a yes/no close dialog when a check fails. onCreate sets the surface
 * callback, immersive flags, the dialog and a first network check; surfaceCreated then builds and
 * asynchronously prepares the player, and onPrepared starts playback and attaches a buffering
 * listener. Every error path that shows a dialog reuses the one alert and changes only its title,
 * and the networkInfo captured in onCreate also decides what onPause does.
 */
package com.lannodor.dk5channnel.dk5channel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.IOException;

public class StreamingActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer mediaPlayer;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    int videoWidth;
    ProgressBar progress;
    int videoHeight;
    check_internet check;
    ConnectivityManager ConnectionManager;
    NetworkInfo networkInfo;
    View decorView;
    int uiOptions;
    AlertDialog alert;

    /**
     * Playlist address that surfaceCreated passes to MediaPlayer as its data source.
     */
    String vidAddress = "http://203.0.113.10/dk5/live/index.m3u8";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming);
        vidSurface = findViewById(R.id.surface);
        vidHolder = vidSurface.getHolder();
        // Player setup waits for surfaceCreated because setDisplay needs the holder's surface to
        // exist.
        vidHolder.addCallback(this);
        check = new check_internet();
        progress = findViewById(R.id.buffer);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Immersive full-screen mode
        decorView = getWindow().getDecorView();

        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again; onResume
        // reapplies the same flags.
        uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;


        decorView.setSystemUiVisibility(uiOptions);

        // One dialog is built here and reused everywhere. Because it is not cancelable, the user
        // must tap a button: Yes finishes the activity, and No only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogStyle);
        builder.setMessage("Do you want to close this application ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StreamingActivity.this.finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();

        // Internet check
        ConnectionManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = ConnectionManager.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null, so it is null-checked. With no network the dialog
        // shows without a title; with a network, a failed Server_Response shows it titled
        // Unexpected Error.
        if (networkInfo != null && networkInfo.isConnected()) {

            if (!check.Server_Response(1500)){
                alert.setTitle("Unexpected Error");
                alert.show();


            }
        }else {

            alert.show();

        }
    }

    /**
     * Left empty because sizing is handled in onVideoSizeChanged.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try {
            // If the surface is created again, the previous player is released before a new one
            // replaces it.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(vidHolder);
            mediaPlayer.setDataSource(vidAddress);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnPreparedListener(this);
            // prepareAsync returns at once, and playback begins only when onPrepared is called
            // back.
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.d("IO", "MediaPlayer IOException: " + ex);
            alert.setTitle("Unexpected Error");
            alert.show();

        } catch (IllegalArgumentException ex) {
            Log.d("ILLEGAL", "MediaPlayer IllegalArgumentException: " + ex);
            alert.setTitle("Unexpected Error");
            alert.show();



        } catch (IllegalStateException ex) {
            Log.d("STATE", "MediaPlayer IllegalStateException: " + ex);

        }


    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        // Returning true from onInfo marks each info event as handled.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
                switch (what) {


                    // When buffering starts, the spinner appears and the internet check runs
                    // first. Server_Response is tried only if that check passes, so each stall
                    // shows at most one titled dialog.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        progress.setVisibility(View.VISIBLE);
                        if (!check.hasActiveInternetConnection(5000)){
                            alert.setTitle("Connection Error");
                            alert.show();


                        }else{


                            if (!check.Server_Response(5000)){
                                alert.setTitle("Unexpected Error");
                                alert.show();

                            }
                        }

                        break;
                    }
                    // Whichever comes first, buffering end or the first rendered frame, hides the
                    // spinner.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        progress.setVisibility(View.INVISIBLE);

                        break;
                    }
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                        progress.setVisibility(View.INVISIBLE);
                        break;

                    }
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The surface is resized to the reported video size only while the player is playing.
        if (mediaPlayer.isPlaying()) {
            vidHolder.setFixedSize(videoWidth, videoHeight);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // There are three outcomes. A playing player is released. Otherwise, if onCreate saw a
            // connected network, the player is released and the activity finishes. If neither
            // holds, for example after starting offline, MainActivity is launched. Any exception
            // shows the Connection Error dialog.
            if (mediaPlayer !=null && mediaPlayer.isPlaying()) {
                mediaPlayer.release();

            }else if (networkInfo != null && networkInfo.isConnected()){
                if (mediaPlayer != null) mediaPlayer.release();
                finish();
            }else {

                startActivity(new Intent(getApplicationContext(),MainActivity.class));
            }
        }catch (Exception e){
            alert.setTitle("Connection Error");
            alert.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the immersive flags each time the activity returns to the foreground.
        decorView.setSystemUiVisibility(uiOptions);
    }
}
