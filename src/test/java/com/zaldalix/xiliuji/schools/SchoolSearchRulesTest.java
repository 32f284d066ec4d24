/*
 * Calls the two search paths directly, without any screen. The first test sends the same
 * LookupMeta, with one fee band and two states, through LookupProcessor and SchoolListProcessor
 * and expects the same seven schools in the same order from both. The second reads the unfiltered
 * list page by page, pages 0 to 2, and expects 20 rows, then 6, then none.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.processor.LookupProcessor;
import com.zaldalix.xiliuji.processor.SchoolListProcessor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search rules under the list and the search results: one filter under its two names, paging to the end. */
public class SchoolSearchRulesTest extends SchoolsTestCase {

    @Test
    public void tuitionFilterHoldsOnBothSearchPaths() {
        LookupMeta meta = new LookupMeta();
        meta.mFees = Arrays.asList("45001-100000");
        meta.mStates = Arrays.asList("MA", "CT");
        final List<List<SchoolMeta>> got = new ArrayList<>();
        // the result screen sends the filter as "fee", the school list as "tuition"
        LookupProcessor.getInstance().doLookup(null, meta, 3, false, 0, (rc, more, list) -> got.add(list));
        waitFor(() -> got.size() == 1);
        SchoolListProcessor.getInstance().loadSchoolList(3, false, 0, meta, (rc, add, list) -> got.add(list));
        waitFor(() -> got.size() == 2);
        // Both paths must return the same schools in the same order, so a filter that one side
        // drops shows up as a mismatch here.
        assertEquals(names(got.get(0)), names(got.get(1)));
        assertEquals(Arrays.asList("阿默斯特学院", "威廉姆斯学院", "耶鲁大学", "波士顿大学", "麻省理工学院", "韦尔斯利学院", "哈佛大学"), names(got.get(0)));
    }

    @Test
    public void pagesEndWithAShortThenEmptyPage() {
        final List<List<SchoolMeta>> got = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            final int n = page + 1;
            // Each page is awaited before the next is requested, so results land in got in page
            // order.
            SchoolListProcessor.getInstance().loadSchoolList(0, page > 0, page, null, (rc, add, list) -> got.add(list));
            waitFor(() -> got.size() == n);
        }
        assertEquals(20, got.get(0).size());
        assertEquals(6, got.get(1).size());
        assertTrue(got.get(2).isEmpty());
        // The last school on page 1 carries rank 9999, the same last row that the school list
        // shows with n/a.
        assertEquals(9999, got.get(1).get(5).rank);
    }

    private static List<String> names(List<SchoolMeta> list) {
        List<String> out = new ArrayList<>();
        for (SchoolMeta m : list) out.add(m.nameZh);
        return out;
    }
}
