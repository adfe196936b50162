/*
 * The login screen's language spinner: a choice is saved and the login screen reopens in it, its
 * terms page too.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.belberio.plugin.Sdk;
import com.google.android.material.tabs.TabLayout;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.utils.LocaleManager;
import com.valraren.splay.R;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void chosenLanguageReopensTheLoginScreenInIt() {
        GameRun.launchGame();
        Sdk.login();
        AuthenActivity vi = GameRun.authenScreen();
        // The screen first opens in Vietnamese.
        assertEquals("Đăng nhập", ((Button) vi.findViewById(R.id.btn_login)).getText().toString());

        // After English is chosen, the language is saved and the reopened screen shows English
        // text.
        AuthenActivity en = choose(vi, "English");
        assertEquals("en", LocaleManager.INSTANCE.getLanguage(GameRun.app()));
        assertEquals("Log in", ((Button) en.findViewById(R.id.btn_login)).getText().toString());
        ((TabLayout) en.findViewById(R.id.tabs)).getTabAt(1).select();
        GameRun.idle();
        CheckBox tos = en.findViewById(R.id.chbox_tos);
        ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class)[0].onClick(tos);
        GameRun.idle();
        // The terms file follows the chosen language: tos_en for English.
        assertEquals("file:///android_asset/tos_en.html", shadowOf((WebView) en.findViewById(R.id.webview)).getLastLoadedUrl());
        // Going back leaves the terms, and the first tab is selected again before the spinner is
        // used.
        en.onBackPressed();
        ((TabLayout) en.findViewById(R.id.tabs)).getTabAt(0).select();
        GameRun.idle();

        // Choosing Vietnamese again saves "vi".
        choose(en, "Tiếng Việt");
        assertEquals("vi", LocaleManager.INSTANCE.getLanguage(GameRun.app()));
    }

    /**
     * Picks the language in the screen's spinner, which shows the screen's own language until then
     * (choosing the item already shown changes nothing); returns the login screen it reopened.
     */
    private static AuthenActivity choose(AuthenActivity screen, String language) {
        Spinner spinner = screen.findViewById(R.id.language_spinner);
        // The spinner must first show the other language, so that the selection below is a real
        // change and restarts the screen.
        assertEquals(language.equals("English") ? "Tiếng Việt" : "English", spinner.getSelectedItem().toString());
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(language)) {
                // Selecting an item triggers the screen's listener once the looper runs.
                spinner.setSelection(i);
            }
        }
        GameRun.idle();
        // The screen finishes itself and starts its replacement for a result with request code
        // 10024.
        assertTrue(screen.isFinishing());
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10024, next.requestCode);
        return start(next.intent);
    }

    private static AuthenActivity start(Intent intent) {
        // setup() takes the screen through create, start and resume, and idling then runs anything
        // it posted.
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
        GameRun.idle();
        return screen;
    }
}
