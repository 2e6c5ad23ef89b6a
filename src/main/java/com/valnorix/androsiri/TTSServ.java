/*
 * Runs a background service that reads stored text entries aloud in sequence, one numbered entry
 * after another. A start intent supplies the first entry number and a search word. The
 * text-to-speech engine, created in onCreate, calls onInit when ready, and onInit speaks that
 * first entry through GetData. Each entry's last sentence carries an utterance ID, and its
 * completion callback calls GetData with sourcenumber, which speakEntry has already advanced, so
 * entries chain until a lookup fails or the service stops. A phone-state listener stops the
 * service when a call rings or is answered, and onDestroy releases the engine and the listener.
 */
package com.valnorix.androsiri;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmevex.androsiri.R;

import java.util.HashMap;
import java.util.Locale;

public class TTSServ extends Service implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {
    AnimationDrawable animation;
    public static final String TAG = "TTSService";
    static final String MY_ACTION = "MY_ACTION";
    TelephonyManager mgr;
    PhoneStateListener phoneStateListener;
    Context cont;
    CreateDatabase database;
    private Point szWindow = new Point();
    private boolean isLeft = true;
    /**
     * Number of the next entry to read; speakEntry advances it before speaking, and the completion
     * callback passes it to GetData.
     */
    int sourcenumber = 1;
    /**
     * Starting entry, copied from the DATA extra only when that value is below 11; otherwise it
     * keeps its previous value, which is 0 before any start.
     */
    int sitenumber;
    int pagedownloaded;
    private String SearchedWord;
    /**
     * Set on the first start so the foreground notification is built only once.
     */
    public boolean servicerunning = false;

    private TextToSpeech mTts;

    @Override
    public void onCreate() {
        // Stopping the service in the ringing or off-hook state runs onDestroy, which stops speech
        // and unregisters this listener; the idle state does nothing.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        TTSServ.this.stopService(new Intent(TTSServ.this,
                                TTSServ.class));
                        // called when someone is ringing to this phone
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        // called when in a state of idle (= no call)
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        TTSServ.this.stopService(new Intent(TTSServ.this,
                                TTSServ.class));

                        // called when in a state of Off-hook (= in a call)
                        // stop service
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Registration is skipped when the manager is null, and onDestroy checks the same field
        // before unregistering.
        mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        cont = this;
        // Engine start-up is asynchronous, so speaking begins in onInit rather than here; onInit
        // reads sitenumber, which onStartCommand sets.
        mTts = new TextToSpeech(this, // Context
                this // TextToSpeech.OnInitListener
        );
        mTts.setSpeechRate(0.9f);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("murattest", "TTSServ.onStartCommand() -> startId="
                + startId);
        // A sticky restart brings no intent, so there is nothing to read.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        // The intent must carry extras with DATA as a numeric string, because parseInt throws on a
        // missing or non-numeric value. For example, DATA "4" sets sitenumber to 4, while "15"
        // leaves it unchanged.
        pagedownloaded = Integer.parseInt(extras.getString("DATA"));
        SearchedWord = extras.getString("SEARCHED");
        if (pagedownloaded < 11) {
            sitenumber = pagedownloaded;
        }
        // Only the first start posts the foreground notification and returns the default result.
        // Later starts update the fields and return START_NOT_STICKY.
        if (startId == 1) {
            if (!servicerunning) {
                Intent intent1 = new Intent(cont, MainActivity.class);

                PendingIntent pendingIntent = PendingIntent.getActivity(cont,
                        1, intent1, 0);
                Notification.Builder mBuilder = new Notification.Builder(cont);
                mBuilder.setAutoCancel(false);
                mBuilder.setTicker(cont.getResources().getString(R.string.Wise_Owl_Speaking));
                mBuilder.setContentTitle(cont.getResources().getString(R.string.Wise_Owl_Speaking));
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setOngoing(true);
                mBuilder.setNumber(100);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mBuilder.setColor(cont.getResources().getColor(R.color.white));
                }
                mBuilder.build();
                Notification notification = mBuilder.getNotification();
                // Shows the notification built above and keeps the service in the foreground until
                // onDestroy removes it.
                startForeground(1337, notification);
            }
            servicerunning = true;
            return super.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        if (mgr != null) {
            // LISTEN_NONE unregisters the call-state listener, so a later call cannot try to stop
            // a destroyed service.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("murattest", "TTSServ.onBind()");
        return null;
    }


    @Override
    public void onUtteranceCompleted(String uttId) {
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The default locale is tried once here; if it is unusable, the broadcast carries 12
            // instead of an entry number and nothing is spoken.
            int result = mTts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.v(TAG, "Language is not available.");
                Intent intent = new Intent();
                intent.setAction(MY_ACTION);
                intent.putExtra("DATAPASSED", 12);
                sendBroadcast(intent);
            } else {
                mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        // GetData is posted to the main looper instead of being run inside the
                        // callback. The callback fires only for an utterance given an ID, which is
                        // the last sentence of each entry.
                        Handler mainHandler = new Handler(cont.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                GetData(sourcenumber);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                });
                // speakEntry increments sourcenumber. Starting at 3 reads entry 3, then the callback
                // reads 4, then 5, and so on.
                sourcenumber = sitenumber;
                GetData(sitenumber);
            }
        } else {
            Log.v(TAG, "Could not initialize TextToSpeech.");
        }
    }

    public void GetData(int thenumber) {
        // Each attempt announces its entry number through MY_ACTION before the lookup, so
        // receivers see the number even when the lookup then fails.
        Intent intent = new Intent();
        intent.setAction(MY_ACTION);
        intent.putExtra("DATAPASSED", thenumber);
        sendBroadcast(intent);
        try {
            // A new database helper is opened for each entry and closed in finally.
            database = new CreateDatabase(cont);
            Cursor res = database.getData(thenumber, SearchedWord);
            // Columns name1, name2 and name5 supply the spoken text, its source and a language
            // code.
            String resstring = res.getString(res.getColumnIndexOrThrow("name1"));
            String source = res.getString(res.getColumnIndexOrThrow("name2"));
            String language = res.getString(res.getColumnIndexOrThrow("name5"));
            res.close();
            // Entries tagged en use US English, and any other code falls back to the device
            // default locale. An unavailable language only re-sends the same entry-number
            // broadcast, and speaking still goes ahead.
            if (language.equals("en")) {
                int result = mTts.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.v(TAG, "Language is not available.");
                    sendBroadcast(intent);

                }
            } else {
                int result = mTts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.v(TAG, "Language is not available.");
                    sendBroadcast(intent);

                }
            }
            speakEntry(resstring, source);
        } catch (Exception e) {
            // Any failure, such as a missing row or column or a null language, stops the service.
            // This also ends the chain of entries, because no last-sentence callback will follow.
            TTSServ.this.stopService(new Intent(TTSServ.this, TTSServ.class));
        } finally {
            database.close();
        }
    }

    private void speakEntry(String resstring, String source) {
        // Incremented before speaking, so the completion callback for this entry requests the one
        // after it.
        sourcenumber++;
        // Splits on a literal period and drops trailing empty pieces, so "A. B." gives "A" and "
        // B", while text without a period stays a single piece.
        String[] myArray = resstring.split("\\.");
        String attribution = "Source: " + source;
        int counter = 0;
        int mysize = myArray.length;
        for (String s : myArray) {
            ++counter;
            // The last-piece test comes first: the first piece flushes the queue, middle pieces
            // are added, and the last piece is added with the ID that triggers the callback. With
            // "A", " B", " C", A flushes, B is added and C carries the ID; a single-piece entry is
            // added with the ID and never flushes.
            if (mysize == counter) {
                HashMap<String, String> utteranceParams = new HashMap();
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "LastSentence");
                mTts.speak(s, TextToSpeech.QUEUE_ADD, utteranceParams);
            } else if (counter == 1) {
                mTts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
            } else {
                mTts.speak(s, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }
}
