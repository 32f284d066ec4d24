package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.widget.AdvLayoutView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J13: the banner over the timeline shows the server's banner image and opens the school it links. */
public class TimelineBannerTest extends SchoolsTestCase {

    @Test
    public void bannerOpensItsSchool() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdvLayoutView banner = new AdvLayoutView(host);
        host.setContentView(banner);
        waitFor(() -> banner.mAdvImage.hasOnClickListeners());

        banner.mAdvImage.performClick();
        Intent school = shadowOf(host).getNextStartedActivity();
        assertEquals(SchoolDetailWebActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("harvard", school.getStringExtra(SchoolDetailWebActivity.KEY_SCHOOL_URI));
    }
}
