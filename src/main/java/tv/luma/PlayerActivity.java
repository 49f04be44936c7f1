package tv.luma;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONObject;

/**
 * Full-screen playback of one title, started by MainActivity.play() with the extras "media",
 * "position", "profile" and "source". The position is saved for that profile and source when the
 * player is left and cleared when the video ends; live channels keep no position. Back closes it.
 */
public final class PlayerActivity extends Activity {
    private Store store;
    private Media media;
    private String profile;
    private String source;
    private VideoView video;
    /** The last known position: the requested start until playback reports one. */
    private long position;
    private boolean ended = false;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new Store(this);
        try { media = Media.from(new JSONObject(getIntent().getStringExtra("media"))); } catch (Exception error) { finish(); return; }
        position = getIntent().getLongExtra("position", 0);
        profile = getIntent().getStringExtra("profile");
        source = getIntent().getStringExtra("source");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xff000000);
        video = new VideoView(this); root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        // The controller gives the remote its play/pause and seek keys.
        MediaController controller = new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller);
        video.setOnPreparedListener(player -> { if (position > 0) video.seekTo((int) position); video.start(); });
        video.setOnCompletionListener(player -> { ended = true; save(0); finish(); });
        video.setVideoURI(Uri.parse(media.url));
    }
    @Override protected void onPause() {
        if (media != null && !ended) { long now = video.getCurrentPosition(); if (now > 0) position = now; save(position); video.pause(); }
        super.onPause();
    }
    private void save(long value) { if (!media.kind.equals("live")) store.savePosition(profile, source, media, value); }
}
