package com.mitetro.murottal30juz;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs AudioplayerActivity in Robolectric, with Host in the Android system's
 * place, waits for the playlist and its tracks' sizes, and prints the status line and each row.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        final RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        TextView status = (TextView) activity.findViewById(R.id.status);
        // Polls until the playlist has rows, failing with this message on timeout.
        assertTrue("no playlist was shown", host.waitFor(() -> tracks.getAdapter().getItemCount() > 0));
        // About half a second more, in 25 host steps, for the tracks' sizes to arrive.
        for (int i = 0; i < 25; i++) {
            host.step();
            Thread.sleep(20);
        }
        // Rows exist only after a measure and layout pass, which Robolectric does not run by
        // itself.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1080, 1920);
        System.out.println("status: " + status.getText());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            android.view.View row = tracks.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.track_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_state)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_action)).getText());
        }
    }
}
