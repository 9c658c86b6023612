/*
 * Checks library-facing parts outside the app's screens. Glide, set up from the manifest's module,
 * must prefer ARGB_8888. ColumnGridLayoutManager must give a 1600 px grid more columns only under
 * tablet qualifiers. DetachingRecyclerView must let go of its adapter once it is removed from its
 * parent. The twelve-row adapter is shared by the grid and the list checks.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The Glide module found through the manifest, and the README examples of the two RecyclerView
 * parts.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Plain TextViews are enough because the tests look only at layout and observers.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Row " + position);
        }

        @Override
        public int getItemCount() {
            return 12;
        }
    };

    @Test
    public void glideFindsTheModuleAndPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection from the instance
        // Glide.get built.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    /** The README example: a 1600 px wide three-column grid, laid out, then attached again. */
    private int gridColumns() {
        // A fresh activity on each call picks up qualifiers set between calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);

        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        grid.setAdapter(adapter);
        frame.addView(grid, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        AppHost.idle();
        // Removing and adding the grid again makes it attach a second time, so the span count is
        // checked after a re-attach as well.
        frame.removeView(grid);
        frame.addView(grid, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));

        AppHost.idle();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridWidensOnlyOnATabletScreen() {
        // The default qualifiers are not a tablet's, so the grid keeps the three columns it was
        // given.
        assertEquals(3, gridColumns());
        // A 1200 px tablet screen: columns of about 1200 / 3 = 400 px fit four times in 1600 px.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-xlarge-land-mdpi");
        assertEquals(4, gridColumns());
    }

    @Test
    public void detachingListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);

        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        frame.addView(list);
        // Removal detaches the list. The test then requires the adapter to be gone and to have no
        // observers left registered.
        frame.removeView(list);

        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }
}
