/*
 * Drives the lookup screen from the school list. The lookup button starts LookupActivity for a
 * result; the test builds that activity from the recorded intent, sets filters on it and confirms.
 * Its result is then handed back to the list with receiveResult, as the system would do. The first
 * test checks the filter summaries and the five schools left. The second reads the unfiltered list
 * to its end, applies a filter, and checks that sorting and paging work again on the new list.
 * pick() and text() tap and read the lookup screen's views.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.LookupActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Filters picked on the lookup screens narrow the school list. */
public class FilterSchoolsTest extends SchoolsTestCase {

    @Test
    public void filtersPickedOnLookupNarrowTheList() {
        SchoolListActivity a = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.school_list)).getRefreshableView();
        waitFor(() -> count(list) == 20);

        a.findViewById(R.id.lookup_btn).performClick();
        // Robolectric records the request instead of starting anything, so the lookup activity is
        // built by hand from this intent.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, asked.intent).setup().get();

        pick(lookup, R.id.condition_school_type, "综合性大学");
        pick(lookup, R.id.condition_fee, "3万美元以下", "3万-4万美元");
        pick(lookup, R.id.condition_toefl, "80分");
        assertEquals("综合性大学", text(lookup, R.id.condition_content_school_type));
        // With two fee choices, the summary shows the first label followed by " ...".
        assertEquals("3万美元以下 ...", text(lookup, R.id.condition_content_fee));
        assertEquals("80分", text(lookup, R.id.condition_content_toefl));

        lookup.mSubTitleBar.getRight_button().performClick();
        // The title bar's right button ends the lookup with RESULT_CODE_FILTER.
        assertEquals(LookupActivity.RESULT_CODE_FILTER, shadowOf(lookup).getResultCode());
        // Delivers the lookup's code and result intent to the list, because the two activities are
        // not linked here.
        shadowOf(a).receiveResult(asked.intent, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());

        // research universities, tuition up to $40,000, minimum TOEFL up to 80
        waitFor(() -> count(list) == 5);
        assertEquals("加州大学伯克利分校", row(list, 0, R.id.school_name_zh));
        assertEquals("伊利诺伊大学厄巴纳-香槟分校", row(list, 1, R.id.school_name_zh));
        assertEquals("宾夕法尼亚州立大学", row(list, 2, R.id.school_name_zh));
        assertEquals("亚利桑那州立大学", row(list, 4, R.id.school_name_zh));
    }

    @Test
    public void aNewFilterPagesAgainAfterTheListWasReadToItsEnd() {
        SchoolListActivity a = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        PullToRefreshListView ptr = a.findViewById(R.id.school_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> count(list) == 20);
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        pull(ptr, false);
        // The whole unfiltered list is now loaded: 20 + 6 rows.
        waitFor(() -> count(list) == 26);

        a.findViewById(R.id.lookup_btn).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, asked.intent).setup().get();
        pick(lookup, R.id.condition_school_type, "综合性大学");
        lookup.mSubTitleBar.getRight_button().performClick();
        shadowOf(a).receiveResult(asked.intent, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
        // The filter restarts the list at a first page of 20 rows, even though the unfiltered list
        // had been read to its end.
        waitFor(() -> count(list) == 20);

        a.findViewById(R.id.sort_fee_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("亚利桑那州立大学"));
        a.findViewById(R.id.sort_rank_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("普林斯顿大学"));
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        pull(ptr, false);
        // 21 rows: after the filter, a pull fetched one more row past the first page, so paging
        // works again.
        waitFor(() -> count(list) == 21);
    }

    /** Opens the filter page of a row, taps the choices with those labels and confirms. */
    private void pick(LookupActivity lookup, int rowId, String... labels) {
        // Tapping the condition row opens its choices inside the lookup screen; idling the looper
        // lets them render before they are read.
        lookup.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup choices = lookup.findViewById(R.id.lookup_filter_content);
        for (int i = 0; i < choices.getChildCount(); i++) {
            View c = choices.getChildAt(i);
            // Each choice row holds either a multiple-choice or a single-choice label; rows with
            // neither leave t null and are skipped.
            TextView t = c.findViewById(R.id.lookup_multiple_choice_text) != null
                    ? (TextView) c.findViewById(R.id.lookup_multiple_choice_text)
                    : (TextView) c.findViewById(R.id.lookup_single_choice_text);
            // Only choices whose label is in labels are tapped; a label that matches no choice is
            // ignored without error.
            if (t != null && java.util.Arrays.asList(labels).contains(t.getText().toString())) c.performClick();
        }
        // Here the right button confirms the choices and returns to the list of condition rows,
        // which is where the summaries are read from.
        lookup.mSubTitleBar.getRight_button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(LookupActivity lookup, int id) {
        return ((TextView) lookup.findViewById(id)).getText().toString();
    }
}
