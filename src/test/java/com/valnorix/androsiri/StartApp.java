/*
 * Test harness plus a runnable scenario. launch prepares the host (HTTP proxy to the WebStandIn
 * server, installed packages, TTS languages), builds MainActivity and completes its TTS init; type
 * and speak each feed one input and then call settle, so background tasks and main-looper work
 * finish before anyone asserts. runService runs the TTSServ the app started last, and run prints
 * everything new after each input line.
 */
package com.valnorix.androsiri;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obmevex.androsiri.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import web.WebStandIn;

/**
 * Starts the app in Robolectric as a phone runs it, with the web stand-in behind the HTTP proxy
 * setting. Each line of -Dsay (lines split by "|", "voice:" marks a spoken one) is typed into the
 * text box or spoken to the start button; every chat message, spoken text and toast is printed.
 * -Dlocale sets the default locale. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Package names launch may install; leaving one out makes MainActivity show the speech-engine
     * dialog.
     */
    static final String GOOGLE_TTS = "com.google.android.tts";
    static final String GOOGLE_APP = "com.google.android.googlequicksearchbox";
    /**
     * Set on the first launch and reused afterwards, so the server starts once while this class
     * stays loaded.
     */
    static HttpServer web;

    /**
     * Sets up the host as on a phone with these packages installed, opens MainActivity as the
     * launcher does, gives it the focus and lets the greeting come.
     */
    static MainActivity launch(String... packages) throws Exception {
        if (web == null) {
            web = WebStandIn.start();
        }
        // The standard proxy properties send the app's HTTP requests to the local server; they are
        // JVM-wide and stay set after the test, and MainActivityTest repoints http.proxyPort to
        // force failures.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        // Sets the default User-Agent that HttpURLConnection sends.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        for (String name : packages) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        }
        // Both US English and the current default locale are made available, so the engine accepts
        // whichever language the app asks for.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Delivers a successful init to the engine's listener so the app can speak; skipped when
        // the app created no engine.
        if (tts != null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // Moves the main looper's clock on by one second, running work posted with delays up to
        // then, such as the greeting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void type(Activity activity, String line) throws InterruptedException {
        EditText text = activity.findViewById(R.id.etManuelText);
        text.setText(line);
        // IME_ACTION_DONE reaches the app's editor-action listener as the keyboard's Done key
        // would.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Presses the start button and hands the line back as the speech recognizer's result. */
    static void speak(Activity activity, String line) throws InterruptedException {
        activity.findViewById(R.id.startbutton).performClick();
        // The start button asked for a result; that intent is answered with RESULT_OK and a
        // one-item EXTRA_RESULTS list, so the app reads the line as recognized speech.
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> results = new ArrayList<String>();
        results.add(line);
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        settle();
    }

    /** Waits until no background task runs and the main looper has nothing left to do. */
    static void settle() throws InterruptedException {
        // On Android this executor is a ThreadPoolExecutor, so its active count and queue reveal
        // pending background work.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Needs three quiet checks in a row because a finishing task may post to the looper, which
        // can start another; after 600 tries, at least 30 seconds of sleeping, it returns without
        // failing.
        for (int quiet = 0, tries = 0; quiet < 3 && tries < 600; tries++) {
            shadowOf(getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // A last idle runs whatever the final task posted.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs, as Android would, the TTSServ that the app started last, with its speech engine ready. */
    static ServiceController<TTSServ> runService() {
        // Each call takes one started intent; null when the app started no service since the
        // previous call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) {
            return null;
        }
        // Created and started with flags 0 and start id 1, as Android does for a first start.
        ServiceController<TTSServ> service = Robolectric.buildService(TTSServ.class, started).create().startCommand(0, 1);
        // The service makes its own engine while starting, so the latest instance is the service's
        // and gets its init here.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    @Test
    public void run() throws Exception {
        // -Dlocale takes a language tag such as de-DE, read with forLanguageTag.
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) {
            Locale.setDefault(Locale.forLanguageTag(locale));
        }
        MainActivity activity = launch(GOOGLE_TTS, GOOGLE_APP);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Application application = RuntimeEnvironment.getApplication();
        ListView chat = activity.findViewById(R.id.msgview);
        int shownChat = 0;
        int shownSpoken = 0;
        int shownToasts = 0;
        List<String> lines = new ArrayList<String>();
        // The leading empty line prints what launch produced, the greeting, before any input.
        lines.add("");
        // split takes a regular expression, so "|" must be escaped.
        for (String line : System.getProperty("say", "").split("\\|")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        for (String line : lines) {
            if (line.startsWith("voice:")) {
                System.out.println("> spoken to the start button: " + line.substring(6));
                speak(activity, line.substring(6));
            } else if (!line.isEmpty()) {
                System.out.println("> typed: " + line);
                type(activity, line);
            }
            // The counters keep their place across lines, so only output new since the previous
            // line is printed.
            for (; shownChat < chat.getCount(); shownChat++) {
                ChatMessageOld message = (ChatMessageOld) chat.getItemAtPosition(shownChat);
                System.out.println("chat " + (message.left ? "right: " : "left: ") + message.message);
            }
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (; shownSpoken < spoken.size(); shownSpoken++) {
                System.out.println("spoken: " + spoken.get(shownSpoken));
            }
            // Only the latest toast's text is available, so if several appear during one line only
            // the last is printed.
            if (shownToasts < ShadowToast.shownToastCount()) {
                shownToasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            ServiceController<TTSServ> service = runService();
            if (service != null) {
                for (int page = 1; page <= 5; page++) {
                    // getData returns an empty cursor for pages not stored, which are skipped.
                    Cursor stored = new CreateDatabase(activity).getData(page, MainActivity.Searcheditem);
                    if (stored.getCount() > 0) {
                        System.out.println("stored page " + page + ": " + stored.getString(stored.getColumnIndexOrThrow("name2"))
                                + ", language " + stored.getString(stored.getColumnIndexOrThrow("name5")));
                    }
                }
                // Taken before settle so the list read afterwards is the service's engine, not the
                // activity's.
                TextToSpeech serviceTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                settle();
                for (String text : shadowOf(serviceTts).getSpokenTextList()) {
                    System.out.println("TTSServ spoken: " + text);
                }
                // The service is destroyed only when it asked to stop, as Android would do.
                if (shadowOf(application).getNextStoppedService() != null) {
                    service.destroy();
                    System.out.println("TTSServ stopped");
                }
            }
        }
    }
}
