/*
 * Runs the app's start as a JUnit method under Robolectric, and main runs that method through
 * JUnitCore so it can work as a plain program. The method sets a fake media duration, builds
 * AppHost, and then drives the main looper by hand: deliver runs the intents that were started,
 * and idleFor moves the fake clock. Screen text is read with texts, which walks the view tree. The
 * shared main looper ties the steps together, so each one depends on the one before it having been
 * idled.
 */
package com.calbelix.band.pharis;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start (README: mvn -q test-compile exec:exec). Robolectric is the Android host: this
 * starts the launcher activity through AppHost, taps the first track, lets it play a second, then
 * prints what the screen shows and saves a screenshot to target/audio-screen.png. It is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        // runClasses collects failures rather than throwing them, so they are printed below.
        Result result = JUnitCore.runClasses(AppStart.class);

        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 1 on any failure lets the process that launched it see the failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        // ShadowMediaPlayer stands in for the decoder: every shipped file plays for 2 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created after the media provider is set and before launch, because the constructor
        // resets static state and registers the service binders the activity will bind to.
        AppHost host = new AppHost();
        Audio520445 activity = host.launch().get();
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);

        // Child 0 is the first track's row, since the list has just been laid out and not
        // scrolled. Its click goes to TrackViewHolder.onClick.
        recycler.getChildAt(0).performClick();
        // Whatever the tap starts as a service runs only here. Without this call the started
        // intents would stay queued.
        host.deliver();
        // Advances the fake clock by one second and runs main-looper tasks as they come due, so
        // playback sits halfway through the 2000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Title: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Now playing: " + texts(activity.findViewById(R.id.track_title)));
        System.out.println("Time: " + texts(activity.findViewById(R.id.time_current)) + " / "
                + texts(activity.findViewById(R.id.time_total)));

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, which was laid out for the w411dp-h891dp
        // qualifiers. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/audio-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The visible texts of a view and its children, joined by " | ". */
    static String texts(View view) {
        // Hidden or gone views give "", so a row's hidden state view prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView)view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                // Empty children are skipped so no stray separators appear. For example, children
                // with texts "A", "" and "B" give "A | B".
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
