/*
 * Checks SlidingPanel's show and hide, with and without animation, and its saved visibility. Also
 * checks whether ColumnGridLayoutManager changes its span count on a phone and on a tablet
 * configuration. All of this runs inside a plain Activity whose main looper the tests advance by
 * hand.
 */
package com.dravatec;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A new resumed activity per test, which each helper gives a fresh content view.
     */
    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    SlidingPanel panel() {
        RelativeLayout parent = new RelativeLayout(a);
        a.setContentView(parent);
        // The attribute sets animationDuration to 500, which the tests read back as the
        // animation's duration; the parent is a RelativeLayout, so the panel gets RelativeLayout
        // params.
        SlidingPanel p = new SlidingPanel(a, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        p.setMinimumHeight(100);
        parent.addView(p);
        return p;
    }

    void idle(long ms) {
        // Advances the paused main looper's clock, so animations started before it run to their
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void slidingPanelSlidesInAndOut() {
        SlidingPanel p = panel();
        p.setShownAnimated(true, true);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) p.getLayoutParams();
        // Showing anchors the panel to the parent's bottom.
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(VISIBLE, p.getVisibility());
        assertEquals(500, p.getAnimation().getDuration());
        idle(1000);
        // Hiding runs a two-part AnimationSet of 500 ms; the panel stays VISIBLE until the set
        // ends, then turns GONE.
        p.setShownAnimated(false, true);
        AnimationSet set = (AnimationSet) p.getAnimation();
        assertEquals(500, set.getDuration());
        assertEquals(2, set.getAnimations().size());
        assertEquals(VISIBLE, p.getVisibility());
        idle(1000);
        assertEquals(GONE, p.getVisibility());
    }

    @Test
    public void slidingPanelBranches() {
        SlidingPanel p = panel();
        p.setShownAnimated(true, false);
        assertNull(p.getAnimation());
        idle(1000);
        // Showing an already shown panel starts no animation, and a non-animated hide turns it
        // GONE at once.
        p.setShownAnimated(true, true);
        assertNull(p.getAnimation());
        p.setShownAnimated(false, false);
        assertNull(p.getAnimation());
        assertEquals(GONE, p.getVisibility());
        p.setId(7);
        SparseArray<Parcelable> state = new SparseArray<>();
        p.saveHierarchyState(state);
        SlidingPanel q = panel();
        q.setId(7);
        q.setShownAnimated(true, false);
        // State saved under id 7 restores the hidden state over the shown one; the animated hide
        // at the end sets no animation and hides at once.
        q.restoreHierarchyState(state);
        assertEquals(GONE, q.getVisibility());
        q.setShownAnimated(true, false);
        assertEquals(VISIBLE, q.getVisibility());
        q.setShownAnimated(false, true);
        assertNull(q.getAnimation());
        assertEquals(GONE, q.getVisibility());
    }

    int grid() {
        RecyclerView rv = new RecyclerView(a);
        ColumnGridLayoutManager lm = new ColumnGridLayoutManager(a, 2);
        rv.setLayoutManager(lm);
        // The span count stays 2 until layout runs; the 100 ms idle lets the RecyclerView lay out,
        // after which the manager may change it.
        a.setContentView(rv, new LayoutParams(2400, 100));
        assertEquals(2, lm.getSpanCount());
        idle(100);
        return lm.getSpanCount();
    }

    /**
     * On this configuration, 600dp smallest width and 1200dp wide, layout moves the count from 2
     * to 4, while the default configuration keeps 2.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1200dp")
    public void columnGridPicksClosestCountOnTablet() {
        assertEquals(4, grid());
    }

    @Test
    public void columnGridKeepsCountOnPhone() {
        assertEquals(2, grid());
    }
}
