/*
 * Robolectric tests of HtmlParser's text filters and of the pages it stores once MainActivity
 * hands it URLs. Two tests call the static word matcher and the repetition check directly. The
 * other two serve pages from WebStandIn and read back the database rows the parse writes. Those
 * rows are keyed by row id and MainActivity.Searcheditem, so that field must hold the searched
 * word before the `stored` helper reads anything.
 */
package com.valnorix.androsiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class HtmlParserTest {

    /**
     * Returns null when the query for this row id and the current Searcheditem finds no row,
     * otherwise that column's text.
     */
    static String stored(MainActivity activity, int id, String column) {
        Cursor res = new CreateDatabase(activity).getData(id, MainActivity.Searcheditem);
        return res.getCount() == 0 ? null : res.getString(res.getColumnIndexOrThrow(column));
    }

    @Test
    public void searchedWordsMustStandAsWholeWords() {
        // "Cats" still matches despite the capital letter and the comma after it.
        assertTrue(HtmlParser.stringContainsItemFromList("Most Cats, as a rule, sleep.", new String[]{"zebras", "cats"}));
        // "cat" must not match as the start of "cats".
        assertFalse(HtmlParser.stringContainsItemFromList("Most cats sleep.", new String[]{"cat"}));
    }

    @Test
    public void paragraphsThatMostlyRepeatTheCollectedTextAreLeftOut() throws Exception {
        HtmlParser parser = new HtmlParser(null, null, "cats");
        // With nothing collected yet, any paragraph counts as new.
        assertTrue(parser.isMostlyNew("", "cats sleep"));
        // Three of the four words already appear in the collected text, so this paragraph counts
        // as a repeat; the next one shares only "cats".
        assertFalse(parser.isMostlyNew("Cats sleep all day long.", "cats sleep all night"));
        assertTrue(parser.isMostlyNew("Cats sleep all day long.", "cats hunt mice at dawn"));
    }

    @Test
    public void aPageStopsBefore4000CharactersAndASearchAfterFivePages() throws Exception {
        MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
        StringBuilder longPage = new StringBuilder("<html><body>");
        // Each paragraph gets unique words so none of them looks repeated. Paragraphs 0–9 carry 84
        // characters and paragraphs 10–59 carry 99, about 5,790 in all, well past the 4,000 cap.
        for (int paragraph = 0; paragraph < 60; paragraph++) {
            longPage.append("<p>owls");
            for (int word = 0; word < 15; word++) {
                longPage.append(" w").append(paragraph).append('x').append(word);
            }
            longPage.append("</p>");
        }
        WebStandIn.PAGES.put("http://long.example/owls", longPage + "</body></html>");
        try {
            MainActivity.Searcheditem = "owls";
            String owls = "http://long.example/owls";
            activity.callHtmlParser(owls, owls, owls, owls, owls, owls);
            StartApp.settle();
        } finally {
            // Removed even on failure so the shared page map does not leak into other tests.
            WebStandIn.PAGES.remove("http://long.example/owls");
        }
        int length = stored(activity, 1, "name1").length();
        // Paragraphs of about 99 characters mean stopping before the one that would cross 4,000
        // leaves more than 3,900.
        assertTrue("length " + length, length <= 4000 && length > 3900);
        // The same URL was passed six times; rows 1–5 hold it and row 6 is absent, which is the
        // five-page cap.
        assertEquals("http://long.example/owls", stored(activity, 5, "name2"));
        assertNull(stored(activity, 6, "name2"));
    }

    @Test
    public void theLanguageOfAPageIsDetectedUnderAnotherLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // With a German default locale, row 1 must still be tagged "en", so detection cannot just
        // copy the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity activity = StartApp.launch(StartApp.GOOGLE_TTS, StartApp.GOOGLE_APP);
            StartApp.type(activity, "Berlin");
            assertEquals("http://wiki.example/berlin en", stored(activity, 1, "name2") + " " + stored(activity, 1, "name5"));
            assertEquals("http://reise.example/berlin de", stored(activity, 2, "name2") + " " + stored(activity, 2, "name5"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
