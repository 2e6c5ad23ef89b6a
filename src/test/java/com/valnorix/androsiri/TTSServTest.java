/*
 * Robolectric tests of the TTSServ speech service. A started service reads stored rows for the
 * SEARCHED word, beginning at the row id given in DATA. It speaks each row sentence by sentence,
 * moves on to the next matching row, and finally stops itself. Two other tests check that an
 * incoming call stops it, and that a restart with no intent returns START_NOT_STICKY and stops it.
 * The `start` helper is the shared entry point: it prepares the shadow speech engine, then runs
 * create and one start command.
 */
package com.valnorix.androsiri;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSServTest {
    final Application application = RuntimeEnvironment.getApplication();

    /**
     * Marks US English and the current default locale as available on the shadow engine before the
     * service builds its TextToSpeech instance.
     */
    ServiceController<TTSServ> start(String entry, String searched) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Intent intent = new Intent(application, TTSServ.class).putExtra("DATA", entry).putExtra("SEARCHED", searched);
        return Robolectric.buildService(TTSServ.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void readsTheStoredEntriesOneAfterAnotherThenStops() {
        CreateDatabase database = new CreateDatabase(application);
        // Rows 1 and 2 are "owls" entries. Row 3 is a "cats" entry that must be skipped, so only
        // three utterances are expected in total.
        database.insertContact(1, "Owls hunt at night. They fly silently.", "http://a.example/owls", "owls", 1, "en");
        database.insertContact(2, "Owls eat mice.", "http://b.example/owls", "owls", 1, "en");
        database.insertContact(3, "Cats sleep.", "http://c.example/cats", "cats", 1, "en");
        ServiceController<TTSServ> service = start("1", "owls");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Wise Owl is speaking", notification.extras.getString(Notification.EXTRA_TITLE));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call its init listener itself, so the test reports a
        // successful init to trigger speaking.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The text is split at ". ": the final period is dropped and the second piece keeps its
        // leading space.
        assertEquals(Arrays.asList("Owls hunt at night", " They fly silently"), shadowOf(tts).getSpokenTextList());
        assertNull(shadowOf(application).getNextStoppedService());
        // Between reads, the service's database helper has a null mDatabase field.
        assertNull(ReflectionHelpers.getField(service.get().database, "mDatabase"));

        // Running the pending main-looper work lets the service advance to row 2.
        shadowOf(getMainLooper()).idle();
        assertEquals("Owls eat mice", shadowOf(tts).getLastSpokenText());
        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
        // After the last "owls" row, the service stops itself.
        assertEquals(TTSServ.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRingingCallStopsIt() {
        ServiceController<TTSServ> service = start("1", "owls");
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state to ringing on the shadow TelephonyManager is enough to make the
        // service stop.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(TTSServ.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());

        // Destroying the service must shut down the engine and leave the foreground state.
        service.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aRestartWithoutItsIntentStopsIt() {
        // The service is created without a start intent, so onStartCommand can be called directly
        // with null, as happens on a redelivered restart.
        TTSServ service = Robolectric.buildService(TTSServ.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
