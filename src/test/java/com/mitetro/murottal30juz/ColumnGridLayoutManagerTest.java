/*
 * Checks that ColumnGridLayoutManager picks its span count from the width the list is actually
 * laid out at, in a landscape Robolectric configuration.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 1920 px wide landscape screen split into 3 columns aims at 640 px a column; a list 2600 px
     * wide comes closest with 4 columns of 650 px.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksTheColumnCountClosestToTheScreensColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        // At mdpi one dp is one pixel, so the screen is 1920 px wide while the list is forced to
        // 2600 px; the two widths differ, which lets the test see which one the span count
        // follows.
        activity.setContentView(list, new ViewGroup.LayoutParams(2600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, so the list's width and span count
        // are set before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2600, list.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
    }
}
