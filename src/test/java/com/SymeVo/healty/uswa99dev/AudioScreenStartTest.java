/*
 * Checks the audio screen's first and second start. The first start must expand the playlist into
 * five rows and save it to a file; a later start must load that file instead of expanding again.
 * The refresh menu item must expand again, with an action view set on the item while that work is
 * pending. The checks read the actions of the service intents that DeviceHost recorded.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenStartTest {
    /**
     * A new host per test clears the static state Robolectric keeps between tests and registers
     * the services' binders.
     */
    private final DeviceHost host = new DeviceHost();

    /**
     * Lays the screen out first through DeviceHost.row, so the row's view holder exists before its
     * title is read.
     */
    static String rowTitle(android.app.Activity activity, int position) {
        return ((TextView) DeviceHost.row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistSecondStartLoadsIt() {
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        Audio568514 activity = host.open(controller);

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals("No track selected", DeviceHost.text(activity, R.id.track_title));
        assertEquals("0:00", DeviceHost.text(activity, R.id.time_current));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Stretch", rowTitle(activity, 0));
        assertEquals("Walk in the Park", rowTitle(activity, 1));
        assertEquals("Walk on the Beach", rowTitle(activity, 2));
        // The saved playlist file is what makes the next start load instead of expand.
        assertTrue(activity.getFileStreamPath("Audio568514_playlist.json").exists());
        assertTrue(actions().contains("Audio568514.PlaylistManager.action.EXPAND"));

        // Destroying the screen and settling lets any pending save finish before the second start.
        controller.pause().stop().destroy();
        host.settle();
        // Clearing the record means the checks below see only the second start's intents.
        host.delivered.clear();
        Audio568514 second = Robolectric.buildActivity(Audio568514.class).setup().get();
        host.settle();
        assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(actions().contains("Audio568514.PlaylistManager.action.LOAD"));
        // The saved file was found, so this start must not expand again.
        assertFalse(actions().contains("Audio568514.PlaylistManager.action.EXPAND"));

        shadowOf(second).clickMenuItem(R.id.refresh);
        // The action view is set as soon as the item is clicked, before the refresh work has been
        // delivered.
        assertNotNull(shadowOf(second).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertTrue(actions().contains("Audio568514.PlaylistManager.action.EXPAND"));
        // Once the EXPAND work has run, the action view is taken off the item again.
        assertNull(shadowOf(second).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    /**
     * Joins every recorded action, space-separated, so a test can check for one with a substring
     * search.
     */
    private String actions() {
        StringBuilder all = new StringBuilder();
        for (Intent intent : host.delivered) {
            all.append(intent.getAction()).append(' ');
        }
        return all.toString();
    }
}
