/*
 * Runs in the background to fetch each given web page with Jsoup, keep paragraphs that mention the
 * searched words, and store up to five such pages in the local database. doInBackground filters
 * paragraphs through stringContainsItemFromList and isMostlyNew, then hands each page's text to
 * storePage. storePage records the page with its detected language. The first stored page also
 * clears the previous search, is posted to MainActivity's chat, and starts TTSServ. The activity
 * and context are static, so every instance shares them and each constructor call overwrites them.
 * onPostExecute shows a toast when nothing was stored.
 */
package com.valnorix.androsiri;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cybozu.labs.langdetect.LangDetectException;
import com.obmevex.androsiri.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser extends AsyncTask<String, Void, Integer> {
    private static Activity activity;
    CreateDatabase database;
    /**
     * Static so that the static DetectLanguageoftext can reach assets and the cache directory; it
     * is cast to MainActivity in storePage.
     */
    static Context cont;
    /**
     * Set by storePage on a background thread and read by onPostExecute to decide whether to show
     * the no-match toast.
     */
    Boolean Anycontentfound = false;
    String searchedword;
    boolean servicestarted = false;

    public HtmlParser(Activity activity, Context cont, String searched, String... urls) {
        this.cont = cont;
        this.activity = activity;
        searchedword = searched;
    }

    public Integer doInBackground(String... arg0) {
        final StringBuffer buffer = new StringBuffer();
        final String[] searchedwordArray = searchedword.split("\\s+");
        // Counts stored pages, not URLs: it is decremented whenever a URL is skipped or yields too
        // little text. If the first URL fails and the second succeeds, the second is stored with
        // position 1.
        int loop = 0;

        for (String url : arg0) {
            if (isCancelled()) {
                return 1;
            }
            loop++;

            // The buffer is shared across URLs, so it is reset before each page.
            buffer.setLength(0);
            if (url.substring(0, 4).equalsIgnoreCase("http")) {
                try {
                    String UA = System.getProperty("http.agent");
                    // maxBodySize(0) lifts Jsoup's body size limit, and the timeout is ten
                    // minutes.
                    Document doc = Jsoup.connect(url).userAgent(UA).maxBodySize(0).timeout(600 * 1000).get();
                    Elements paragraphs = doc.select("p");
                    for (Element p : paragraphs) {
                        // The greedy patterns remove everything from the first opening bracket to
                        // the last closing one, so "a (b) c (d) e" becomes "a  e".
                        String Data = p.text().replaceAll("\\(.*\\)", "").replaceAll("\\[.*\\]", "");
                        // With the search "black hole" (10 characters), a paragraph needs more
                        // than 20 characters, a matching word, and mostly unseen words.
                        if (stringContainsItemFromList(Data, searchedwordArray) && Data.length() > searchedword.length() * 2 && isMostlyNew(buffer.toString(), Data)) {
                            // Stops scanning the page once the next paragraph would push the text
                            // past 4000 characters.
                            if (buffer != null && buffer.length() + Data.length() > 4000) {
                                break;
                            }
                            buffer.append(Data);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (isCancelled()) return 1;

                // Pages with 100 characters or fewer are not stored, and their position is handed
                // back for the next URL.
                if (buffer.length() > 100) {
                    storePage(buffer.toString(), searchedword, loop, url);
                } else {
                    loop--;
                }

                // Ends the loop once a fifth page has been stored.
                if (loop > 4) {
                    break;
                }
            } else {
                loop--;
            }
        }
        return 1;
    }

    private void storePage(String data, String currdown_word, int pos, String site) {
        if (currdown_word == null || currdown_word.isEmpty())
            currdown_word = "Trends";
        Anycontentfound = true;
        try {
            // Opens a new database helper on every call.
            database = new CreateDatabase(cont);
        } catch (Exception e) {
        }
        // Position 1 starts a new search: the last-search data is updated and earlier entries for
        // this word are removed before inserting.
        if (pos == 1) {

            database.updateLastSearch();
            database.deleteContact(6);
            database.deleteContactExisting(currdown_word);
        }
        String[] arr = data.split("\\s+");
        // Only the first ten words are passed to the language detector.
        final int N = 10;
        String nWords = "";

        // Language detection only needs the first few words
        if (arr.length > N) {
            for (int k = 0; k < N; k++)
                nWords = nWords + " " + arr[k];
        } else {
            nWords = data;
        }

        database.insertContact(pos, data, site, currdown_word, 1, DetectLanguageoftext(nWords));

        if (pos == 1) {
            // The chat update must run on the UI thread because this method runs inside
            // doInBackground.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) cont).sendChatMessageComp(data);

                }
            });
            // TTSServ receives the page position as a string along with the search word.
            cont.startService(new Intent(cont, TTSServ.class).putExtra("DATA", String.valueOf(pos)).putExtra("SEARCHED", currdown_word));
            servicestarted = true;
        }
    }


    public static String DetectLanguageoftext(String word) {
        String detectedLanguage = null;

        // On an English device locale the text is labelled "en" without running detection.
        if (Locale.getDefault().getLanguage().equals("en")) {
            return "en";
        }
        AssetManager assets = cont.getResources().getAssets();
        String[] languages = {"en", "tr", "de"};

        // Copy the language profiles from the assets into the cache once
        if (!new File(cont.getCacheDir() + "/lang/" + "en").exists()) {
            try {
                File f_dir = new File(cont.getCacheDir(), File.separator + "lang/");
                f_dir.mkdirs();
                for (int i = 0; i < languages.length; i++) {
                    InputStream is = assets.open(languages[i]);
                    // The whole asset is read in one call, with available() used as its size.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    // Create a file through which we can access the file data, given a path.
                    File f = new File(cont.getCacheDir() + "/lang/" + languages[i]);

                    // Create an FileOutputStream and use the write method to write the byte array.
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(buffer);
                    // Remember to close the stream when done.
                    fos.close();
                }
            } catch (Exception e) {

                throw new RuntimeException(e);
            }
        }

        // MainActivity.profileloaded keeps LanguageDetector from being initialised more than once
        // per process.
        if (!MainActivity.profileloaded) {
            try {
                File f_lang = new File(cont.getCacheDir() + "/lang/");
                LanguageDetector.init(f_lang);
                MainActivity.profileloaded = true;
            } catch (LangDetectException e) {
                e.printStackTrace();
            }
        }


            try {
                detectedLanguage = LanguageDetector.detect(word);
            } catch (LangDetectException e) {
                //detectedLanguage has no favor to any of the languages in lang folder
                e.printStackTrace();
            }
        // Returns null when detection throws.
        return detectedLanguage;
    }


    /**
     * Counts the paragraph's tokens that also appear anywhere in the collected text. With 10
     * tokens, 6 seen gives 6 > 5 and returns false, while 5 seen returns true.
     */
    public boolean isMostlyNew(String wholedata, String Paragraph) throws Exception {
        if (wholedata == null || wholedata.isEmpty())
            return true;

        String s = wholedata.toLowerCase();
        String s1 = Paragraph.toLowerCase();
        List<String> wholedatalist = Arrays.asList(s.split(" |,|\\."));
        List<String> Paragraphlist = Arrays.asList(s1.split(" |,|\\."));
        int counter = 0;
        for (String s2 : Paragraphlist) {
            if (wholedatalist.contains(s2.toLowerCase())) {
                counter++;
            }
        }
        // Reject paragraphs whose words mostly repeat what was already collected
        if (counter > Paragraphlist.size() / 2) {
            return false;
        }
        return true;
    }

    public static boolean stringContainsItemFromList(String inputString, String[] items) {

        // Tokens split on spaces, commas and periods are matched exactly, so "holes" does not
        // match "hole".
        List<String> strings = Arrays.asList(inputString.toLowerCase().split(" |,|\\."));
        int wordnumber = items.length;
        int occurancenumber = 0;
        for (int i = 0; i < items.length; i++) {
            if (strings.contains(items[i].toLowerCase())) {
                occurancenumber++;
                // The integer division runs before widening. With three search words, the first
                // match gives 3 / 1 = 3, which passes the check.
                double ratio = wordnumber / occurancenumber;
                if (ratio > 0.49) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(Integer result) {
        if (!Anycontentfound) {
            Toast.makeText(this.cont, this.cont.getResources().getString(R.string.No_Matching), Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(null);
    }

    /**
     * Matches running services against the given class by its fully qualified name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
