package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.ChaterListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The chaters list, reached by its intent: it opens on its loading view, and its back button closes it. */
public class ChaterListTest extends LettersTestCase {

    @Test
    public void opensLoadingAndGoesBack() {
        ChaterListActivity a = Robolectric.buildActivity(ChaterListActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_loading_content).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.list_error_content).getVisibility());
        a.findViewById(R.id.chat_user_title).findViewById(R.id.sub_title_left_button).performClick();
        assertTrue(a.isFinishing());
    }
}
