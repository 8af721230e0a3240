/*
 * Launches the Audio520445 activity through AppHost on a 411 by 891 dp screen, then checks the
 * toolbar title and the track titles in the recycler's rows, in order.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio520445Test {
    @Test
    public void startsAndListsTheShippedTracks() {
        Audio520445 activity = new AppHost().launch().get();
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // A row's texts are joined with " | ", so the first piece is the title; getChildCount
            // counts only rows attached as child views.
            rows.add(AppStart.texts(recycler.getChildAt(i)).split(" \\| ")[0]);
        }

        assertEquals("Pharis Music", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The playlist entry is expanded into the two tracks its .m3u names.
        assertEquals(Arrays.asList("Morning Tide", "Harbour Lights", "Salt Road", "Lantern Song", "Far Shore",
                "Pharis Radio"), rows);
    }
}
