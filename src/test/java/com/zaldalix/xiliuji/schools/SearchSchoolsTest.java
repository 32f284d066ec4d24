/*
 * Drives the school search screen under Robolectric, starting from its local HTML page and the
 * native views beside it, then checks the result screen that a search starts. Each test builds
 * SearchActivity with an ActivityController and marks the web page finished, which makes the
 * activity push its history through a javascript: URL that lastUrl reads back. Searches are
 * checked through the Intent the activity starts next. Cycling the controller through pause, stop,
 * restart, start and resume makes the page receive the history again.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.ui.activities.SearchActivity;
import com.zaldalix.xiliuji.ui.activities.SearchResultActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Suggestions while typing, a search kept in the history, hot words, and the result list. */
public class SearchSchoolsTest extends SchoolsTestCase {

    @Test
    public void typingSuggestsAndSearchingListsAndRemembers() throws Exception {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity a = c.get();
        WebView page = a.findViewById(R.id.search_webview);
        // Before the page finishes, the last load is the bundled template; the history call comes
        // only after pageFinished, so these two checks must stay in this order.
        assertEquals("file:///android_asset/web/template/activity_search.html", lastUrl(page));
        pageFinished(page);
        assertTrue(lastUrl(page).startsWith("javascript:setHistory(["));

        EditText edit = a.findViewById(R.id.search_edit);
        ListView suggestions = a.findViewById(R.id.auto_school_list);
        edit.setText("stan");
        // The suggestion list fills asynchronously, so the test waits until the list is visible
        // and holds exactly one match for "stan".
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE && count(suggestions) == 1);
        assertEquals("斯坦福大学 Stanford University", row(suggestions, 0, R.id.auto_complete_text));
        // A null view at position 0 is enough to fire the item listener, and the school's slug
        // travels in the KEY_SCHOOL_URI extra.
        suggestions.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolDetailWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("stanford", detail.getStringExtra("KEY_SCHOOL_URI"));

        // The page's JavaScript bridge is called as a hot word tap would call it, and the school
        // detail opens with the given slug.
        js(page, "startHotWord", "mit");
        assertEquals("mit", shadowOf(a).getNextStartedActivity().getStringExtra("KEY_SCHOOL_URI"));

        // The surrounding spaces check that the keyword is trimmed before it is sent on and
        // remembered.
        edit.setText(" 大学 ");
        a.findViewById(R.id.search_confirm_btn).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("大学", search.getStringExtra("KEY_LOOKUP_KEYWORD"));

        // back on the search screen the page gets the history with the new keyword
        c.pause().stop().restart().start().resume();
        // The URL is passed as the assertion message, so a failure shows the history the page
        // actually received.
        assertTrue(lastUrl(page), lastUrl(page).contains("\"大学\""));
        // Each deletion is checked only after another cycle, because the page gets the history
        // again only when the screen resumes.
        js(page, "deleteHistory", "大学");
        c.pause().stop().restart().start().resume();
        assertTrue(lastUrl(page), !lastUrl(page).contains("\"大学\""));
        js(page, "deleteAllHistory");
        c.pause().stop().restart().start().resume();
        assertEquals("javascript:setHistory([])", lastUrl(page));

        // The result screen is built from the very Intent the search screen started, so it
        // receives the trimmed keyword.
        SearchResultActivity r = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
        ListView list = ((PullToRefreshListView) r.findViewById(R.id.school_list)).getRefreshableView();
        // The test waits for 19 rows, each of which must contain the keyword, with 普林斯顿大学 first.
        waitFor(() -> count(list) == 19);
        assertEquals("普林斯顿大学", row(list, 0, R.id.school_name_zh));
        for (int i = 0; i < 19; i++) assertTrue(row(list, i, R.id.school_name_zh).contains("大学"));
        assertEquals("大学", ((EditText) r.findViewById(R.id.search_edit)).getText().toString());
    }

    @Test
    public void theKeyboardSearchKeyAlsoRemembers() {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        WebView page = c.get().findViewById(R.id.search_webview);
        pageFinished(page);
        EditText edit = c.get().findViewById(R.id.search_edit);
        edit.setText("大学");
        // The keyboard's done action must take the same path as the confirm button, including
        // saving the keyword to the history.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(SearchResultActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().restart().start().resume();
        assertTrue(lastUrl(page), lastUrl(page).contains("\"大学\""));
    }
}
