/*
 * The SDK's floating head, opened by the test as a game would, in a plain activity at xxhdpi (so
 * its 50 dp become 150 px): it shows ic_profile in the activity's window manager, follows a drag,
 * fades 5 s after the release and snaps half off the nearest edge 3 s later, a tap reaches the
 * click listener, and cleanResources takes it away. A drag ending off screen is pulled back, and
 * a game dropping the head from its tap listener outlives the idle timers.
 */
package com.valraren.gamesdk.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valraren.splay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class FloatButtonTest {
    private Activity game;

    @Test
    public void headDragsFadesSnapsToTheEdgeAndAnswersATap() {
        FloatButton head = open();
        ImageView face = head.findViewById(R.id.chathead_imageview);
        assertTrue(shown().contains(head));
        assertEquals(R.drawable.ic_profile, shadowOf(face.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, face.getAlpha(), 0f);
        List<FloatButton> clicked = new ArrayList<>();
        head.setOnChatheadClickListener(clicked::add);

        touch(face, MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals(1f, face.getAlpha(), 0f);
        touch(face, MotionEvent.ACTION_MOVE, 500, 700);
        touch(face, MotionEvent.ACTION_UP, 500, 700);
        assertPlace(head, 200, 550);
        idleFor(5);
        assertEquals(0.5f, face.getAlpha(), 0f);
        assertPlace(head, 200, 550);
        // Top-left quarter of 960 x 1410, nearer the left edge: half of 150 px hangs off it.
        idleFor(3);
        assertPlace(head, -75, 550);
        assertTrue(clicked.isEmpty());

        // A tap moves the head to the top centre and calls the listener once.
        touch(face, MotionEvent.ACTION_DOWN, 10, 10);
        touch(face, MotionEvent.ACTION_UP, 10, 10);
        assertPlace(head, (960 - 150) / 2, 0);
        assertEquals(Collections.singletonList(head), clicked);

        head.hide();
        assertEquals(View.GONE, head.getVisibility());
        head.show();
        assertEquals(View.VISIBLE, head.getVisibility());
        head.cleanResources();
        assertFalse(shown().contains(head));
    }

    /** Dropped past the left and bottom edges, the head comes back with half of it showing. */
    @Test
    public void dragEndingOffScreenIsPulledBack() {
        FloatButton head = open();
        View face = head.findViewById(R.id.chathead_imageview);
        touch(face, MotionEvent.ACTION_DOWN, 300, 300);
        touch(face, MotionEvent.ACTION_MOVE, -300, 1800);
        assertPlace(head, -600, 1650);
        touch(face, MotionEvent.ACTION_UP, -300, 1800);
        assertPlace(head, -75, 1410 - 75);
    }

    /** A game that removes the head when it is tapped: the timers the tap started must not throw. */
    @Test
    public void headRemovedOnTapOutlivesItsTimers() {
        FloatButton head = open();
        head.setOnChatheadClickListener(b -> b.cleanResources());
        View face = head.findViewById(R.id.chathead_imageview);
        touch(face, MotionEvent.ACTION_DOWN, 10, 10);
        touch(face, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(shown().contains(head));
        idleFor(8);
    }

    /** Without the overlay permission: the head is a window of the game's activity. */
    @Test
    public void headIsAWindowOfTheGame() {
        FloatButton head = open();
        assertNotNull(head.getParams().token);
        assertEquals(game.getWindow().getAttributes().token, head.getParams().token);
    }

    private FloatButton open() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        FloatButton head = new FloatButton(game);
        shadowOf(Looper.getMainLooper()).idle();
        return head;
    }

    private List<View> shown() {
        return ((ShadowWindowManagerImpl) shadowOf(game.getWindowManager())).getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertPlace(FloatButton head, int x, int y) {
        assertEquals(x + "," + y, head.getParams().x + "," + head.getParams().y);
    }
}
