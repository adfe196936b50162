/*
 * Test helper: plays the host's part around the app under Robolectric. It starts the account
 * server's stand-in, connects the billing service's stand-in, grants permissions, launches
 * MainActivity as the system would, idles the paused main looper while requests are out, and reads
 * what the game's script side received through ReflectionHelper.
 */
package com.valraren.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.belberio.fbhx2.MainActivity;
import com.valraren.gamesdk.AuthenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.AccountServer;

public final class GameRun {
    public static final String[] GAME_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };

    private GameRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in server, connects billing, grants the game's permissions and launches
     * MainActivity in a fresh process: the SDK's singletons of an earlier test are dropped first.
     */
    public static MainActivity launchGame() {
        newProcess();
        AccountServer.start();
        connectBilling();
        shadowOf(app()).grantPermissions(GAME_PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Robolectric gives each test a new Application but keeps static fields: drop the SDK's
     * singletons that hold an earlier test's context, as a new process would (the local broadcast
     * manager too: an earlier game's receiver would hear this game's broadcasts).
     */
    public static void newProcess() {
        clear("com.valraren.gamesdk.core.SplayGameSDK", "defaultInstance", "appContext", "mFbCallBackManager");
        clear("com.valraren.gamesdk.helper.SplayPrefHelper", "defaultInstance");
        clear("com.valraren.gamesdk.helper.SplayNetworkHelper", "defaultInstance", "requestQueue");
        clear("com.valraren.gamesdk.helper.VolleyHelper", "requestQueue");
        clear("com.valraren.gamesdk.helper.AnalyticsHelper", "sAppContext", "mFirebaseAnalytics", "fbLogger", "mAppsFlyerLib");
        clear("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance");
    }

    private static void clear(String className, String... fields) {
        try {
            Class<?> type = Class.forName(className);
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds the billing intent to the Play Store's stand-in, as the Play Store would answer it. */
    public static void connectBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
                Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(bind));
    }

    /** The SDK's screen (AuthenActivity) the game opened last, started as the system would. */
    public static AuthenActivity authenScreen() {
        assertTrue(idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AuthenActivity.class.getName(), intent.getComponent().getClassName());
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Idles the main looper until the condition holds or 15 s have passed; true if it held. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Idles the main looper for a short while so that requests under way can answer. */
    public static void idle() {
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Posts a form (name, value, name, value...) to the stand-in server's account API, as another
     * device would, and returns its parsed reply.
     */
    public static JSONObject post(String api, String... form) {
        AccountServer.start();
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://graph.primary.example/accountapiv4/server/" + api).openConnection();
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder("api_key=test");
            for (int i = 0; i < form.length; i += 2) {
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the game's scripts received, in order ("<handle> <text>"). */
    public static List<String> scriptCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReflectionHelper")) {
            calls.add(item.msg.substring("nativeCallLuaFunctionWithString ".length()));
        }
        return calls;
    }
}
