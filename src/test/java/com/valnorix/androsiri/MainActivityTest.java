/*
 * Drives MainActivity through StartApp as a user would, by typing, by answering the speech
 * recognizer, and by pressing buttons, then checks the chat list, the text handed to TextToSpeech,
 * toasts, dialogs, the rows stored through CreateDatabase and the TTSServ intent. lastChat and
 * lastSpoken read only the newest chat item and the newest spoken text, so each assertion sees the
 * reply to the step just before it. Which packages launch installs decides whether the
 * speech-engine dialog appears.
 */
package com.valnorix.androsiri;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obmevex.androsiri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String GREETING = "What would you like to learn about?";
    static final String RECOMMENDATION = "Ok,maybe you may want to speak with other people around you? I recommend this application.";

    static ChatMessageOld lastChat(MainActivity activity) {
        ListView chat = activity.findViewById(R.id.msgview);
        // Items come from the adapter as ChatMessageOld, the base of ChatMessage, so the cast
        // covers every entry.
        return (ChatMessageOld) chat.getItemAtPosition(chat.getCount() - 1);
    }

    static String lastSpoken(MainActivity activity) {
        // Reads the TextToSpeech created last; no test in this class builds TTSServ, so it is the
        // activity's engine.
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        return spoken.get(spoken.size() - 1);
    }

    @Test
    public void startGreetsInTheChatAndAloud() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        ChatMessageOld greeting = lastChat(activity);
        assertEquals(GREETING, greeting.message);
        // The app's own messages carry left set to false.
        assertFalse(greeting.left);
        assertEquals(GREETING, lastSpoken(activity));
        // With both packages installed no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutGoogleTtsTheInstallDialogShows() throws Exception {
        // Only GOOGLE_APP is installed, so the missing GOOGLE_TTS package brings up the dialog.
        StartApp.launch(StartApp.GOOGLE_APP);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Recommended speech engine", dialog.getTitle());
    }

    @Test
    public void withoutTheGoogleAppTheDialogShowsAndTheGreetingIsStillSpoken() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS);
        // Missing GOOGLE_APP alone brings up the same dialog, yet the greeting is still spoken, so
        // the dialog does not hold back speech.
        assertEquals("Recommended speech engine", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(GREETING, lastSpoken(activity));
    }

    @Test
    public void typedTopicIsAnsweredFromItsPagesAndYesShowsTheNext() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        StartApp.type(activity, "cats");
        ChatMessageOld answer = lastChat(activity);
        assertTrue(answer.message.startsWith("Cats are small carnivorous mammals"));
        assertFalse(answer.left);
        assertEquals(answer.message, lastSpoken(activity));
        Cursor stored = new CreateDatabase(activity).getReadableDatabase()
                .rawQuery("SELECT id, name2, name3, name5 FROM contacts ORDER BY id", null);
        // The "cats" search stores two pages with ids 1 and 2; only the first row's searched words
        // and language are checked.
        assertEquals(2, stored.getCount());
        stored.moveToFirst();
        assertEquals("1 http://wiki.example/cats cats en", stored.getInt(0) + " " + stored.getString(1) + " " + stored.getString(2) + " " + stored.getString(3));
        stored.moveToNext();
        assertEquals("2 http://pets.example/cats-care", stored.getInt(0) + " " + stored.getString(1));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TTSServ.class.getName(), service.getComponent().getClassName());
        // The service gets the first page's number as text in DATA and the searched words in
        // SEARCHED, which together select its row through getData.
        assertEquals("1", service.getStringExtra("DATA"));
        assertEquals("cats", service.getStringExtra("SEARCHED"));

        // Saying yes after an answer shows and speaks the text of the next stored page.
        StartApp.speak(activity, "yes");
        assertTrue(lastChat(activity).message.startsWith("Healthy cats need fresh water"));
        assertEquals(lastChat(activity).message, lastSpoken(activity));
    }

    @Test
    public void spokenRepliesAndNoRecognizer() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        StartApp.type(activity, "cats");
        // "no" after an answer brings the recommendation; the following lines check the small-talk
        // replies, the last one through what is spoken.
        StartApp.speak(activity, "no");
        assertEquals(RECOMMENDATION, lastChat(activity).message);
        StartApp.speak(activity, "hello there");
        assertEquals("Hi Dude,ask me a word that i dont know", lastChat(activity).message);
        StartApp.speak(activity, "you are");
        assertEquals("I m so shy about myself,who else would you like to learn about", lastChat(activity).message);
        StartApp.speak(activity, "stupid");
        assertEquals("Please rudy,try me a word that i dont know", lastSpoken(activity));

        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the start button falls back to the toast instead of opening the recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.startbutton).performClick();
        assertEquals("Oops! Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endButtonAnswersByWhatWasAsked() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        View end = activity.findViewById(R.id.endbutton);
        // The end button's reply depends on state: first press gives the recommendation, a second
        // asks for another chance, and after a search it invites a yes.
        end.performClick();
        assertEquals(RECOMMENDATION, lastChat(activity).message);
        end.performClick();
        assertEquals("Would you like to give me another chance", lastChat(activity).message);
        StartApp.type(activity, "cats");
        end.performClick();
        assertEquals("Just say yes if you want to listen another info", lastSpoken(activity));
    }

    @Test
    public void errorToasts() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        StartApp.type(activity, "cat");
        // A query that matches nothing ends in this toast rather than a chat answer.
        assertEquals("No matching information found", ShadowToast.getTextOfLatestToast());

        // Local server answering every request with status 500 and no body; pointing
        // http.proxyPort at it makes every page load fail with an HTTP error.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        StartApp.type(activity, "cats");
        failing.stop(0);
        // After the failed loads no answer follows, so the newest chat item is still the user's
        // own line.
        assertEquals("cats", lastChat(activity).message);

        // The port is freed when the try block ends, so nothing listens there during the search
        // and the connection is refused, which the app reports as no internet.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        StartApp.type(activity, "cats");
        assertEquals("Please turn on internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatBubblesSitOnTheirSidesInTheirColours() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        // The user's line goes after the greeting, so position 0 is the app's bubble and position
        // 1 the user's.
        activity.sendChatMessage("cats");
        ListView chat = activity.findViewById(R.id.msgview);
        // A null convertView makes the adapter build a new row each time; both kinds of row use
        // the msgr view id.
        LeBubbleTextView app = chat.getAdapter().getView(0, null, chat).findViewById(R.id.msgr);
        LeBubbleTextView user = chat.getAdapter().getView(1, null, chat).findViewById(R.id.msgr);
        assertEquals(GREETING, app.getText().toString());
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) app.getLayoutParams()).gravity);
        // Compared as resolved colour ints because LeBubbleTextView takes resource ids and
        // resolves them with getColor.
        assertEquals(activity.getColor(R.color.bubbleView_light_background), ((GradientDrawable) app.getBackground()).getColor().getDefaultColor());
        assertEquals("cats", user.getText().toString());
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) user.getLayoutParams()).gravity);
        assertEquals(activity.getColor(R.color.background_color_green), ((GradientDrawable) user.getBackground()).getColor().getDefaultColor());
        assertEquals(activity.getColor(R.color.bubbleView_dark_text_color), user.getCurrentTextColor());
    }

    @Test
    public void waveViewHandlersReachTheWave() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        View wave = activity.findViewById(R.id.vw2);
        // Every sibling of the start button is clicked, so a button added to that layout is
        // covered too.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.startbutton).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The flag is cleared before each click and the looper idled after it, so each
            // assertion sees only that click's redraw.
            shadowOf(wave).clearWasInvalidated();
            buttons.getChildAt(i).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue("button " + i, shadowOf(wave).wasInvalidated());
        }
    }
}
