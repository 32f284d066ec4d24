/*
 * Opens school 5's overview, triggers its startGraduateInfo bridge call, and builds
 * GraduateActivity from the intent that call recorded. The test then walks the whole content view
 * and passes if any TextView shows the expected title; the collected texts go into the failure
 * message.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldalix.xiliuji.ui.activities.GraduateActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The graduate page opened from the overview shows its text. */
public class GraduatePageTest extends SchoolsTestCase {

    @Test
    public void graduatePageShows() throws Exception {
        SchoolMetaActivity overview = open(5);
        js(loaded(overview), "startGraduateInfo");
        GraduateActivity a = Robolectric.buildActivity(GraduateActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        List<String> texts = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), texts);
        assertTrue(texts.toString(), texts.contains("研究生信息"));
    }

    /**
     * Depth-first walk that adds the text of every TextView, including buttons and other TextView
     * subclasses, in child order.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
