/*
 * The SDK's support sheet, opened by the test as a game would once the SDK is up: a screen with a
 * MaterialComponents theme shows SupportDialogFragment.Companion.newInstance(2), which opens fully with the
 * call row (in red) and the cancel row; a tap reports the row to the Listener and closes the
 * sheet. Shown from a fragment, the sheet reports to that fragment rather than to the activity.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogFragmentTest {

    /** A game screen with the theme the SDK's own screens use. */
    public static class Host extends AppCompatActivity implements SupportDialogFragment.Listener {
        final List<Integer> clicked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar_Bridge);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSupportItemClicked(int position) {
            clicked.add(position);
        }
    }

    public static class HostFragment extends Fragment implements SupportDialogFragment.Listener {
        final List<Integer> clicked = new ArrayList<>();

        @Override
        public void onSupportItemClicked(int position) {
            clicked.add(position);
        }
    }

    @Test
    public void sheetListsCallAndCancelAndReportsTheTappedRow() {
        Host host = openHost();
        SupportDialogFragment sheet = SupportDialogFragment.Companion.newInstance(2);
        sheet.show(host.getSupportFragmentManager(), "support");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(sheet.getDialog().findViewById(R.id.design_bottom_sheet)).getState());

        RecyclerView rows = (RecyclerView) sheet.getView();
        assertEquals(2, rows.getChildCount());
        TextView call = (TextView) rows.getChildAt(0);
        TextView cancel = (TextView) rows.getChildAt(1);
        assertEquals(host.getString(R.string.support_call), call.getText().toString());
        assertEquals(host.getColor(R.color.red_500), call.getCurrentTextColor());
        assertEquals(host.getString(R.string.support_cancel), cancel.getText().toString());

        assertTrue(cancel.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), host.clicked);
        assertFalse(sheet.isAdded());
    }

    @Test
    public void sheetShownFromAFragmentReportsToIt() {
        Host host = openHost();
        HostFragment screen = new HostFragment();
        host.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
        SupportDialogFragment sheet = SupportDialogFragment.Companion.newInstance(2);
        sheet.show(screen.getChildFragmentManager(), "support");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((RecyclerView) sheet.getView()).getChildAt(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(0), screen.clicked);
        assertTrue(host.clicked.isEmpty());
        assertFalse(sheet.isAdded());
    }

    /** The SDK set up by the game (the sheet's analytics need it), then the game's screen. */
    private static Host openHost() {
        GameRun.launchGame();
        return Robolectric.buildActivity(Host.class).setup().get();
    }
}
