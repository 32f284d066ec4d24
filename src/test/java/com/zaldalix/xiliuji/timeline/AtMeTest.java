/*
 * Tests the @mention flow of the timeline. First bob writes a post naming ann through the send
 * screen, the test server records it and pushes it to ann's channel, and ann then sees it in her
 * @me list and opens its detail. Users are created with user() and switched with login(), so the
 * second half runs as the mentioned user. The second test marks the post deleted after the list
 * has loaded, so the detail request fails, and the screen shows a toast and closes.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.timeline.AtMeDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.MainPlusActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.SendTimeLineActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserAtMeActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

public class AtMeTest extends TimelineTestCase {

    @Test
    public void atMeListAndItsDetail() throws Exception {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        // bob writes a post naming ann
        login(bob);
        MainPlusActivity plus = Robolectric.buildActivity(MainPlusActivity.class).setup().get();
        plus.findViewById(R.id.plus_send_btn_text).performClick();
        SendTimeLineActivity send = started(plus, SendTimeLineActivity.class);
        ((EditText) send.findViewById(R.id.time_line_edit)).setText("@ann 周末一起复习吗");
        ((SubTitleBar) send.findViewById(R.id.send_time_line_title)).mTitleRightTextButton.performClick();
        waitFor(send::isFinishing);
        // newAtMe holds the users who have an unseen mention, and it must include ann after bob's
        // post.
        assertTrue(server.store.timeline.newAtMe.contains(ann.id));
        // The channel name is "u" followed by the user id, and its first message must carry the
        // @me command.
        assertTrue(firstPush("u" + ann.id).contains("CMD_ATME"));

        // ann opens her @me list, then the post
        login(ann);
        TUserAtMeActivity atMe = Robolectric.buildActivity(TUserAtMeActivity.class, new Intent()).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) atMe.findViewById(R.id.time_line_list);
        waitFor(() -> shows(list, "@ann 周末一起复习吗"));
        // Opening the list must clear ann's unseen mark on the server.
        assertFalse(server.store.timeline.newAtMe.contains(ann.id));
        AtMeDetailActivity detail = openRow(list, "@ann 周末一起复习吗", AtMeDetailActivity.class);
        PullToRefreshListView comments = (PullToRefreshListView) detail.findViewById(R.id.time_line_detail);
        // The detail list must show both the post text and its author bob.
        waitFor(() -> shows(comments, "@ann 周末一起复习吗") && shows(comments, "bob"));
    }

    @Test
    public void aMentionWhosePostIsGoneSaysSoAndCloses() {
        Store.User ann = user("ann");
        // Here the post and the mention go straight into the store, bypassing the send screen.
        TimelineData.Post p = post(user("bob"), "@ann 周末一起复习吗");
        server.store.timeline.addAtMe(ann.id, p.id);
        login(ann);
        TUserAtMeActivity atMe = Robolectric.buildActivity(TUserAtMeActivity.class, new Intent()).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) atMe.findViewById(R.id.time_line_list);
        waitFor(() -> shows(list, "@ann 周末一起复习吗"));
        // Deleting only after the row has shown means the list request succeeds but the detail
        // request fails.
        p.deleted = true;
        AtMeDetailActivity detail = openRow(list, "@ann 周末一起复习吗", AtMeDetailActivity.class);
        waitFor(() -> "请求数据失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Moving the main looper forward by 1.5 seconds lets any delayed close run after the error
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(detail.isFinishing());
    }

    /** The first message the push stream kept on a channel. */
    private String firstPush(String channel) throws Exception {
        // The channel name is put into the query string as given, and only the first line of the
        // response is read.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/comet.example/stream?cname=" + channel + "&seq=1&token=").openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            return in.readLine();
        } finally {
            // The connection is closed in finally, whether or not the read succeeded.
            c.disconnect();
        }
    }
}
