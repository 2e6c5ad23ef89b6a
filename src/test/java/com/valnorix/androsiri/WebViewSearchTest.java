/*
 * Covers the path where a query is searched on the HOME site in the app's WebView, either because
 * no other result came back or under a Turkish locale. Finishing the home page makes the app fill
 * in and submit the search, finishing any later page loads CHECK, checkHTML answers whether the
 * result container exists yet, and showHTML hands over the result HTML whose links are fetched and
 * stored like other pages. The tests call the WebViewClient and the HtmlViewer interface where the
 * page's scripts would.
 */
package com.valnorix.androsiri;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obmevex.androsiri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric's WebView runs no script, so these tests stand where the search site's page would:
 * they call the app's WebViewClient and its HtmlViewer interface.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewSearchTest {
    static final String HOME = "http://www.entireweb.com/";
    /**
     * The script the app loads to probe the page; the container element concatenated into a string
     * gives "null" when absent and its object name when present.
     */
    static final String CHECK = "javascript:window.HtmlViewer.checkHTML('<html>'+document.getElementById('ewWebResultContainer')+'</html>');void(0);";

    /**
     * Builds result HTML in the shape the app parses: one ewResultThumbContainer div per link
     * inside the container.
     */
    static String results(String... links) {
        StringBuilder html = new StringBuilder("<html><body><div id='ewWebResultContainer'>");
        for (String link : links) {
            html.append("<div class='ewResultThumbContainer'><a href='").append(link).append("'>page</a></div>");
        }
        return html + "</div></body></html>";
    }

    @Test
    public void aQueryWithNoApiResultsIsSearchedOnTheSiteAndItsResultPagesParsed() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        // The apostrophe checks that the query is escaped inside the generated script.
        StartApp.type(activity, "zebra's cats");
        WebView browser = activity.findViewById(R.id.webView1);
        ShadowWebView shadowBrowser = shadowOf(browser);
        assertEquals(HOME, shadowBrowser.getLastLoadedUrl());

        final List<String> loaded = new ArrayList<String>();
        // loadUrl only records the URL, so the scripts the client sends can be inspected.
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        shadowBrowser.getWebViewClient().onPageFinished(page, HOME);
        assertEquals(2, loaded.size());
        // The first script sets the search box with the apostrophe backslash-escaped, and the
        // second clicks the first button with class btn btn-primary.
        assertTrue(loaded.get(0), loaded.get(0).contains(".value = 'zebra\\'s cats';"));
        assertTrue(loaded.get(1), loaded.get(1).contains("('btn btn-primary')[0].click()"));
        shadowBrowser.getWebViewClient().onPageFinished(page, "http://www.entireweb.com/search?q=zebra%27s+cats");
        // Any page other than HOME gets CHECK.
        assertEquals(CHECK, loaded.get(2));

        MainActivity.MyJavaScriptInterface viewer = (MainActivity.MyJavaScriptInterface) shadowBrowser.getJavascriptInterface("HtmlViewer");
        // "null" means the results have not rendered, so the app loads CHECK again.
        viewer.checkHTML("<html>null</html>");
        shadowOf(getMainLooper()).idle();
        assertEquals(CHECK, shadowBrowser.getLastLoadedUrl());
        viewer.checkHTML("<html>[object HTMLDivElement]</html>");
        shadowOf(getMainLooper()).idle();
        // Once the element exists the app asks for the page's HTML through showHTML.
        assertTrue(shadowBrowser.getLastLoadedUrl().contains("HtmlViewer.showHTML("));
        // Both links are fetched and stored as pages 1 and 2, and page 1's text is shown.
        viewer.showHTML(results("http://wiki.example/cats", "http://pets.example/cats-care"));
        StartApp.settle();
        assertTrue(MainActivityTest.lastChat(activity).message.startsWith("Cats are small carnivorous mammals"));
        assertEquals("http://pets.example/cats-care", HtmlParserTest.stored(activity, 2, "name2"));
    }

    @Test
    public void resultsWithoutLinksSayNothingWasFound() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        StartApp.type(activity, "zebras");
        final MainActivity.MyJavaScriptInterface viewer = (MainActivity.MyJavaScriptInterface)
                shadowOf((WebView) activity.findViewById(R.id.webView1)).getJavascriptInterface("HtmlViewer");
        viewer.checkHTML("<html>[object HTMLDivElement]</html>");
        // the page's script calls the interface on a thread of its own, as a WebView does
        final Throwable[] failure = new Throwable[1];
        // A WebView calls its JavaScript interface off the main thread; calling from another
        // thread checks the app does not touch views there, and any throwable is kept so the
        // assertion reports it.
        Thread bridge = new Thread(() -> {
            try {
                viewer.showHTML(results());
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(failure[0]);
        shadowOf(getMainLooper()).idle();
        // With no links the app answers in chat and asks for another search.
        assertEquals("I couldn't find anything,would you like to search something else?", MainActivityTest.lastChat(activity).message);
    }

    @Test
    public void underATurkishLocaleAQueryGoesStraightToTheSite() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide and restored in finally; under Turkish the query goes to
        // the site at once.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
            StartApp.type(activity, "cats");
            assertEquals(HOME, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
