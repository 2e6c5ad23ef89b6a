/*
 * Runs a chat screen that takes a spoken or typed query, answers it aloud and in a message list,
 * and sends web search result URLs to an HtmlParser background task. Speech results arrive in
 * onActivityResult: small talk gets fixed replies, "yes" and "no" page through stored rows via
 * GetNextData, and any other input starts a LongOperation that fetches JSON search results. If the
 * JSON has no results, or the device language is Turkish, callanothersearch drives a hidden
 * WebView through a search page and MyJavaScriptInterface scrapes its links with Jsoup. The flags
 * asked and started, the counter requesttime and the static Searcheditem are shared across these
 * paths.
 */
package com.valnorix.androsiri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cuboid.cuboidcirclebutton.CuboidButton;
import com.dnkilic.waveform.WaveView;
import com.obmevex.androsiri.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements OnInitListener because mTts is built with this activity as its listener, so onInit
 * runs once the speech engine is ready.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Matched in onActivityResult to pick out results from the speech recognizer started in
     * startSpeech.
     */
    private static final int RECOGNIZER_REQ_CODE = 1234;

    /**
     * Holds the current topic. It is set before each new search and read by GetNextData, the
     * WebView fallback and callHtmlParser.
     */
    public static String Searcheditem;
    public static boolean profileloaded = false;
    static int datapassed;
    CuboidButton startbutton;
    CuboidButton endbutton;

    private ListView listView;

    String lang;
    WebView myBrowser;
    CreateDatabase database;

    private ChatArrayAdapter chatArrayAdapter;
    private ChatMessageAdapter mAdapter;

    private AdView mAdView;
    String html_all;
    private WaveView mWaveView;

    private TextToSpeech mTts;
    private InterstitialAd mInterstitialAd;

    /**
     * Set to true by the delayed setup in onWindowFocusChanged, which stops the greeting from
     * repeating on later focus gains. endSpeech clears it again.
     */
    private boolean started     = false;
    /**
     * True while a search topic is active. It turns on "yes"/"no" handling in onActivityResult and
     * chooses the replies in start.
     */
    private boolean asked       = false;

    /**
     * The most recent parser task, kept so a new search or a "no" answer can cancel it while it is
     * still running.
     */
    public HtmlParser MyTask = null;
    /**
     * Set by checkHTML once the result container exists. showHTML ignores pages until then.
     */
    boolean dataarrived         = false;
    /**
     * Row index passed to GetNextData. Each new topic resets it to 1 and each "yes" increments it
     * first, so the first "yes" asks for row 2.
     */
    int requesttime             = 1;

    /**
     * Both flags make their action happen at most once per activity instance: the interstitial ad
     * and the in-app recommendation message.
     */
    private Boolean adShown     = false;
    private Boolean mineAdShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView     = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        startbutton = findViewById(R.id.startbutton);
        startbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeech(v);
            }
        });

        endbutton = findViewById(R.id.endbutton);
        endbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(v);
            }
        });

        myBrowser   = findViewById(R.id.webView1);
        lang        = Locale.getDefault().getLanguage();
        // Narrows the search language to de, zh or en. For example, "fr" becomes "en". The value
        // fills the l parameter of the search URL.
        lang        = lang.matches("(?i)de|zh") ? lang : "en";
        // The WebView stays hidden because it is only used to load and scrape search pages off
        // screen.
        myBrowser.setVisibility(View.GONE);

        // Each missing package gets its own install dialog, so two dialogs can appear on first
        // launch.
        if (!isPackageInstalled(getPackageManager(), "com.google.android.tts")) {
            confirmDialog("com.google.android.tts");
        }

        if (!isPackageInstalled(getPackageManager(), "com.google.android.googlequicksearchbox")) {
            confirmDialog("com.google.android.googlequicksearchbox");
        }
        // The language is set later in onInit. A rate of 0.9 makes speech slightly slower than the
        // normal 1.0.
        mTts = new TextToSpeech(this, this);
        mTts.setSpeechRate(0.9f);

        listView    = findViewById(R.id.msgview);
        mAdapter    = new ChatMessageAdapter(this, new ArrayList<ChatMessage>());
        listView.setAdapter(mAdapter);

        // Keeps the newest message in view as replies are added.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstaller_home_footer));

        // Loads a fresh ad after each close, although adShown still limits showing to once.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();

        final EditText etManuelText = findViewById(R.id.etManuelText);

        // Only the Done action starts a search. Returning false leaves the action unconsumed, so
        // the framework's default handling still runs.
        etManuelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String typedString = etManuelText.getText().toString();
                    searchfromedittext(typedString);
                    etManuelText.getText().clear();
                }
                return false;
            }
        });
    }

    /**
     * Builds a request and loads it into the shared interstitial. It is called once at startup and
     * again after each ad closes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
               .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
               .build();
       mInterstitialAd.loadAd(adRequest);
   }

    /**
     * Adds the user's own text to the list without speaking it, and always returns true.
     */
    public boolean sendChatMessage(String message) {
        ChatMessage chatMessage;

        chatMessage = new ChatMessage(message, true,false);
        mAdapter.add(chatMessage);
        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Order of steps: show the interstitial if it is ready and not yet shown, stop the wave
     * animation, speak the text, then append it to the list. mWaveView must already be set by the
     * delayed setup in onWindowFocusChanged.
     */
    public boolean sendChatMessageComp(String message) {
        if (mInterstitialAd.isLoaded() && !adShown) {
            mInterstitialAd.show();
            adShown = true;
        }

        mWaveView.speechEnded();
        speakonesentence(message);

        ChatMessage chatMessage = new ChatMessage(message, false,false);
        mAdapter.add(chatMessage);
        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Follows the same steps as the single-argument overload. Only the flags passed to ChatMessage
     * differ, and the Boolean argument serves just to select this overload.
     */
    public boolean sendChatMessageComp(String message, Boolean adToMyApplication) {
        if ( mInterstitialAd.isLoaded() && !adShown) {
            mInterstitialAd.show();
            adShown = true;
        }

        mWaveView.speechEnded();
        speakonesentence(message);

        ChatMessage chatMessage = new ChatMessage(message, true, true);
        mAdapter.add(chatMessage);
        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Opens the database on each call and reads the row for intdata and the current topic. Column
     * name1 gives the text and name5 a language code. "en" switches speech to US English, and any
     * other value uses the device locale. Any exception, such as a missing column from
     * getColumnIndexOrThrow, is swallowed, so nothing is shown or spoken.
     */
    public void GetNextData(int intdata) {
        try {
            database = new CreateDatabase(this);

            Cursor res          = database.getData(intdata, Searcheditem);
            String strtoshow    = res.getString(res.getColumnIndexOrThrow("name1"));

            String speaklang    = res.getString(res.getColumnIndexOrThrow("name5"));
            res.close();

            if (speaklang.equals("en")) {
                mTts.setLanguage(Locale.US);
            }
            else {
                Locale loc = Locale.getDefault();
                mTts.setLanguage(loc);
            }

            sendChatMessageComp(strtoshow);
        }
        catch(Exception ex) { }
        finally { database.close(); }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain, or after endSpeech has cleared started. The 1000 ms
        // delay lets the window settle before the wave view is measured against the display
        // metrics.
        if (hasFocus && !started) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mWaveView = findViewById(R.id.vw2);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    mWaveView.initialize(dm);
                    started = true;
                    // This greeting is the first call to sendChatMessageComp, so it can already
                    // show the interstitial if it has loaded.
                    sendChatMessageComp("What would you like to learn about?");
                }
            };

            new Handler().postDelayed(r, 1000);
        }
    }

    public void reset(View view) {
        mWaveView.stop();
    }

    /**
     * Handler for the end button. It silences the animation and speech, then picks one of four
     * replies. The first press gives the recommendation, with a link hint only when a topic is
     * active. Later presses ask for a "yes" when a topic is active, or for another chance
     * otherwise.
     */
    public void start(View view) {
        mWaveView.speechEnded();
        mTts.stop();

        if (asked) {
            if (!mineAdShown) {
                sendChatMessageComp("Ok,maybe you may want to speak with other people around you? I recommend this application." + System.getProperty("line.separator") + "Please Click: Location Chat", true);
                mineAdShown = true;
            } else {
                sendChatMessageComp("Just say yes if you want to listen another info");
            }
        }
        else {
            if (!mineAdShown) {
                sendChatMessageComp("Ok,maybe you may want to speak with other people around you? I recommend this application.", true);
                mineAdShown = true;
            } else {
                sendChatMessageComp("Would you like to give me another chance");
            }
        }
    }

    /**
     * Reinitializes the wave view with current display metrics once the delayed setup has run. The
     * recognizer is always asked for en-US, whatever lang holds.
     */
    public void startSpeech(View view) {
        if (started) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWaveView.initialize(dm);
        }
        mWaveView.speechStarted();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        try {
            startActivityForResult(intent, RECOGNIZER_REQ_CODE);

        } catch (ActivityNotFoundException a) {
            Toast.makeText(MainActivity.this, "Oops! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing started lets the next focus gain run the greeting setup again.
     */
    public void endSpeech(View view) {
        mWaveView.speechEnded();
        started = false;
    }

    public void pauseSpeech(View view) {
        mWaveView.speechPaused();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the top recognition result, index 0, is used. Branch order matters. "yes" and "no"
        // are honoured only while asked is true. "yes" matches anywhere in the text, while "no"
        // must match the whole text ignoring case. The greeting test looks for " hi" or "hi ", so
        // "chi square" is treated as a greeting. "what do you know" falls into the shy reply.
        // Anything unmatched starts a new search.
        switch (requestCode) {
            case RECOGNIZER_REQ_CODE:
            {
                if (resultCode == RESULT_OK && null != data)
                {
                    ArrayList<String> mResults  = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String yourResult           = mResults.get(0);

                    sendChatMessage(yourResult);

                    // For example, with asked true and requesttime 1, saying "yes please" raises
                    // requesttime to 2 and fetches row 2.
                    if( (yourResult.toLowerCase().contains("yes"))  && asked )
                    {
                        ++requesttime;
                        GetNextData(requesttime);
                    }
                    else if( (yourResult.equalsIgnoreCase("no"))  && asked )
                    {
                        // A "no" ends the topic. It resets the counter, shows the recommendation,
                        // cancels any running parser task and marks the recommendation as shown.
                        requesttime = 1;

                        sendChatMessageComp("Ok,maybe you may want to speak with other people around you? I recommend this application.",true);

                        if( MyTask!=null && MyTask.getStatus()!=AsyncTask.Status.FINISHED && asked) {
                            MyTask.cancel(true);
                        }

                        asked = false;
                        mineAdShown = true;
                    }
                    else if( yourResult.toLowerCase().contains(" hi") || yourResult.toLowerCase().contains("hi ") || yourResult.toLowerCase().contains("hello") )
                    {
                        requesttime = 1;
                        sendChatMessageComp("Hi Dude,ask me a word that i dont know");
                        asked = false;
                    }
                    else if( yourResult.toLowerCase().contains("fuck") || yourResult.toLowerCase().contains("stupid") || yourResult.toLowerCase().contains("idiot") )
                    {
                        requesttime = 1;
                        sendChatMessageComp("Please rudy,try me a word that i dont know");
                        asked = false;
                    }
                    else if( yourResult.toLowerCase().contains("you ")  || yourResult.toLowerCase().contains(" you") )
                    {
                        requesttime = 1;
                        sendChatMessageComp("I m so shy about myself,who else would you like to learn about");
                        asked = false;
                    }
                    else
                    {
                        // A new topic resets paging and stores the query before the previous
                        // parser task is cancelled, so a still-running task cannot keep serving
                        // the old topic.
                        requesttime         = 1;
                        asked               = true;
                        Searcheditem        = yourResult;

                        if( MyTask!=null && MyTask.getStatus()!=AsyncTask.Status.FINISHED && (asked) ) {
                            MyTask.cancel(true);
                        }

                        try {
                            // The query is URL-encoded as UTF-8, so "new york" becomes "new+york".
                            // LongOperation ignores its constructor argument, and the URL reaches
                            // doInBackground through execute.
                            String serverURL = "http://www.faroo.com/api?q=" + URLEncoder.encode(Searcheditem, "UTF-8") + "&start=1&length=10&l=" + lang + "&src=web&i=false&f=json&key=YOUR_FAROO_API_KEY";
                            new LongOperation(serverURL).execute(serverURL);
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the same as the new-topic branch of onActivityResult but without any classification, so
     * typing "yes" searches for the word "yes".
     */
    public void searchfromedittext(String yourResult) {
        sendChatMessage(yourResult);

        requesttime         = 1;
        asked               = true;
        Searcheditem        = yourResult;

        if( MyTask!=null && MyTask.getStatus()!=AsyncTask.Status.FINISHED && (asked) ) {
            MyTask.cancel(true);
        }

        try {
            String serverURL = "http://www.faroo.com/api?q=" + URLEncoder.encode(Searcheditem,"UTF-8") + "&start=1&length=10&l=" + lang + "&src=web&i=false&f=json&key=YOUR_FAROO_API_KEY";
            new LongOperation(serverURL).execute(serverURL);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void speakonesentence(String text) {
        // QUEUE_FLUSH drops anything still queued, so each new reply interrupts the one being
        // spoken.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static boolean isPackageInstalled(final PackageManager packageManager, String targetPackage) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            packageManager.getPackageInfo(targetPackage, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The dialog has only a positive button. It first tries the TTS data install action restricted
     * to the given package. If that start fails for any reason, it opens the store listing for the
     * package instead.
     */
    private void confirmDialog(final String packagename) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.recommeded_speech_engine));
        d.setMessage(getResources().getString(R.string.install_it));

        d.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                Intent installVoice = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");

                installVoice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installVoice.setPackage(packagename);

                try {
                    startActivity(installVoice);
                }
                catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)));
                }
            }
        });

        d.show();
    }

    @Override
    public void onInit(int status) {
        // Sets the device locale whatever the status is. GetNextData may later switch the language
        // per row.
        Locale loc = Locale.getDefault();
        mTts.setLanguage(loc);
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view and the speech engine before the superclass tears down the
        // activity.
        if (mAdView != null) {
            mAdView.destroy();
        }

        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Sets up the hidden WebView as a scripted search. It clears cookies, turns off caching and
     * form saving, enables JavaScript, registers the HtmlViewer bridge and loads the start page.
     * After each page load, a URL of exactly 25 characters gets the query typed into the search
     * field and the button clicked. A URL longer than 30 characters has its result container
     * passed to checkHTML. Lengths from 26 to 30 trigger nothing.
     */
    @SuppressLint("JavascriptInterface")
    private void callanothersearch(final String queryin) {
        // escaped so the query can sit inside a single-quoted JavaScript string
        final String query                  = queryin.replace("\\", "\\\\")
                                                     .replace("'", "\\'")
                                                     .replace("%", "\\x25")
                                                     .replace("\n", "\\n")
                                                     .replace("\r", "\\r")
                                                     .replace("\u2028", "\\u2028")
                                                     .replace("\u2029", "\\u2029");
        final WebSettings myBrowserSettings = myBrowser.getSettings();

        //clear cache
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie manager is app-wide, so this clears and refuses cookies for every WebView in
        // the process, not just this one.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(false);

        myBrowserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        myBrowserSettings.setAppCacheEnabled(false);
        myBrowserSettings.setSaveFormData(false);
        myBrowserSettings.setLoadsImagesAutomatically(true);
        myBrowserSettings.setJavaScriptEnabled(true);
        myBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        final class MyWebViewClient extends WebViewClient {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.Please_Turn_On_Internet), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.length()==25) {
                    // The query was escaped above, so quotes, backslashes and line breaks in it
                    // cannot end the JavaScript string early.
                    view.loadUrl("javascript:document.getElementsByClassName('ewFrontSearchMobileQuery form-control')[0].value = '" + query + "';void(0);");
                    view.loadUrl("javascript:document.getElementsByClassName('btn btn-primary')[0].click();void(0);");
                }
                if (url.length() > 30) {
                    // Concatenation gives the element's string form. If getElementById finds
                    // nothing, the result is "<html>null</html>", which is the 17-character case
                    // handled in checkHTML.
                    view.loadUrl("javascript:window.HtmlViewer.checkHTML('<html>'+document.getElementById('ewWebResultContainer')+'</html>');void(0);");
                }
            }
        }
        myBrowser.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        myBrowser.setWebViewClient(new MyWebViewClient());
        myBrowser.loadUrl("http://www.entireweb.com/");
    }

    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void checkHTML(String html) {
            // 17 characters means the container was not found yet. The check is re-posted with no
            // delay, so it repeats until the results appear.
            if(html.length()==17) {
                myBrowser.post(new Runnable() {
                    @Override
                    public void run() {
                        myBrowser.loadUrl("javascript:window.HtmlViewer.checkHTML('<html>'+document.getElementById('ewWebResultContainer')+'</html>');void(0);");
                    }
                });
            }
            else {
                // Marks that results exist before asking the page for its full HTML, which
                // showHTML will then accept.
                dataarrived = true;
                myBrowser.post(new Runnable() {
                    @Override
                    public void run() {
                        myBrowser.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.documentElement.innerHTML+'</html>');void(0);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Stores the page HTML, then runs findsites on the UI thread because it may update the
            // chat list and speak.
            if(dataarrived) {
                html_all    = html;
                myBrowser.post(new Runnable() {
                    @Override
                    public void run() {
                        findsites();
                    }
                });
            }
        }

        /**
         * Parses html_all with Jsoup and collects the href of every anchor inside elements with
         * class ewResultThumbContainer. It keeps only values longer than 4 characters, so "#" or
         * empty links are dropped. Parse failures are only logged. An empty list produces the
         * "couldn't find" reply, and anything else goes to callHtmlParser.
         */
        public void findsites()
        {
            List<String> weblist = new ArrayList<String>();
            try
            {
                Document doc    = Jsoup.parse(html_all);
                Elements links  = doc.getElementsByClass("ewResultThumbContainer").select("a");
                String name;

                for (Element element : links) {
                    name = element.attr("href");

                    if ( name.length() > 4 ) {
                        weblist.add(name);
                    }
                }
            }
            catch ( Throwable e) {
                e.printStackTrace();
            }

            String[] webarray = new String[weblist.size()];
            webarray = weblist.toArray(webarray);

            if ( webarray.length < 1 )
            {
                //no search result from second search
                sendChatMessageComp("I couldn't find anything,would you like to search something else?");
            }
            else {  callHtmlParser(webarray); }
        }
    }

    /**
     * Performs a blocking GET in doInBackground and keeps the body in Content or the failure text
     * in Error. onPostExecute then chooses the next step on the UI thread.
     */
    private class LongOperation extends AsyncTask<String, Void, Void> {
        private String Error        = null;
        private String urlnoresult;
        private String Content;
        private String Nav;

        final Context context = MainActivity.this;
        /**
         * Cleared only when connect throws. onPostExecute uses it to tell an offline device from
         * other failures.
         */
        private Boolean isinternetavailable = true;

        public LongOperation(String serverURL) { }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Void doInBackground(String... urls) {
            urlnoresult                     = urls[0];
            BufferedReader reader           = null;
            StringBuilder stringBuilder     = new StringBuilder();

            URL url;
            try
            {
                url = new URL(urls[0]);
            }
            catch (MalformedURLException e1)
            {
                url = null;
                e1.printStackTrace();
            }

            HttpURLConnection con = null;
            try
            {
                con = (HttpURLConnection) url.openConnection();
            }
            catch (IOException e1)
            {
                con = null;
                e1.printStackTrace();
            }

            try { con.setRequestMethod("GET"); }
            catch (ProtocolException e) { e.printStackTrace(); }

            // Read timeout of 15000 ms, 15 seconds, for each read from the response stream.
            con.setReadTimeout(15000);

            try { con.connect(); }
            catch (IOException e) {
                isinternetavailable = false;
                e.printStackTrace();
            }

            try {
                // Get the server response
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;

                // Lines are joined without separators, which is harmless for a JSON body.
                while ((line = reader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }

                Content = stringBuilder.toString();
            } catch (Exception ex) {
                Error = ex.toString();
                Log.d("readJSONFeed", ex.getLocalizedMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Takes one of three paths. When online with a non-Turkish locale, it parses the JSON.
         * When online with a Turkish locale, it goes straight to the WebView search. When offline,
         * it shows a toast. If Error is set, no reply is produced at all.
         */
        @Override
        protected void onPostExecute(Void unused) {
            if (isinternetavailable && !Locale.getDefault().getLanguage().equals("tr"))
            {
               if (Error == null)
                {
                    try
                    {
                        JSONObject jsnobject    = new JSONObject(Content);
                        JSONArray jsonArray     = jsnobject.optJSONArray("results");
                        JSONObject jsonObject   = null;
                        // optJSONArray returns null when "results" is missing or is not an array,
                        // and that case falls back to the WebView search.
                        int lengthJsonArr       = jsonArray == null ? 0 : jsonArray.length();

                        if(jsonArray==null || lengthJsonArr<=0)
                        {
                            callanothersearch(Searcheditem);
                        }
                        else
                        {
                            String[] webarray = new String[lengthJsonArr];
                            for (int i = 0; i < lengthJsonArr; i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                // optString yields an empty string when an entry has no "url", so
                                // the array length always equals the results count.
                                webarray[i] = jsonObject.optString("url");
                            }
                            callHtmlParser(webarray);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (isinternetavailable && Locale.getDefault().getLanguage().equals("tr"))
            {
                callanothersearch(Searcheditem);
            }
            else
            {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.Please_Turn_On_Internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the parser task for the current topic and stores it in MyTask so it can be cancelled.
     * THREAD_POOL_EXECUTOR lets it run in parallel instead of waiting behind other AsyncTasks on
     * the default serial executor.
     */
    public void callHtmlParser(String... webs) {
        MyTask = new HtmlParser(this, MainActivity.this, Searcheditem, webs);
        MyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webs);
    }
}
