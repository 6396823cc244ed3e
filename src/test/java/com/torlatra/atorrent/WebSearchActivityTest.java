/*
 * Drives WebSearchActivity under Robolectric. The start button stays disabled until a query is
 * typed. The keyboard's search action opens a VIEW intent for a web search of the query with
 * .torrent added, and the button opens the same address and finishes the activity.
 */
package com.torlatra.atorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.torlatra.torrent.prof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSearchActivityTest {
    @Test
    public void searchesTheWebForTheTypedQuery() {
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class).setup().get();
        Button start = (Button) search.findViewById(R.id.start_search);
        EditText query = (EditText) search.findViewById(R.id.search_request);
        assertFalse(start.isEnabled());
        query.setText("ubuntu");
        assertTrue(start.isEnabled());
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The space before .torrent is encoded as a plus sign.
        assertEquals("http://google.com/search?q=ubuntu+.torrent", web.getDataString());
        start.performClick();
        // The button must produce the same address as the keyboard action.
        assertEquals(web.getDataString(), shadowOf(search).getNextStartedActivity().getDataString());
        assertTrue(search.isFinishing());
    }
}
