/*
 * Builds a CustomCheckboxPreference on a preference screen and binds it through the androidx
 * PreferenceGroupAdapter, the way a settings list would show it. It then checks that binding lets
 * the title wrap and that the checkbox shows the preference's checked value.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void itsTitleWrapsAndItsCheckboxFollowsTheValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A preference is added to a screen built by a PreferenceManager, so the adapter can lay
        // it out and bind it.
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download tracks only over Wi-Fi, never over the mobile network");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The preference is the screen's only item, so position 0 gives its view type and its
        // layout.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Read before any bind, so the limit of one line comes from the inflated layout and not
        // from the preference's code.
        assertEquals("the library's title is single-line", 1, title.getMaxLines());

        preference.setChecked(true);
        // The bind is what lifts the title's line limit to Integer.MAX_VALUE and sets the
        // checkbox.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertTrue(((Checkable) holder.findViewById(android.R.id.checkbox)).isChecked());

        // The same holder is bound again, so the checkbox must be turned off, not only turned on.
        preference.setChecked(false);
        adapter.onBindViewHolder(holder, 0);
        assertFalse(((Checkable) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
