/*
 * Tests of the topic screens. A profile's topic tab lists the topics that user follows, with a
 * follow button and a link to the topic page. A topic page opened from a tag in a post shows
 * title, description, post count and only that topic's posts. It also follows the topic and starts
 * a new post prefilled with the tag. Data is seeded in the server store, and screens are reached
 * through the TimelineTestCase helpers.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.timeline.SendTimeLineActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TopicTimeLineActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

public class TopicTest extends TimelineTestCase {

    @Test
    public void aUsersTopicsWithFollow() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        // Ann follows the topic in the store, so it appears on her profile's topic tab.
        server.store.timeline.topic("留学生活").followers.add(ann.id);
        login(bob);
        // Bob is signed in and views ann's profile, so the follow below is bob's.
        TUserDetailActivity profile = Robolectric.buildActivity(TUserDetailActivity.class,
                new Intent().putExtra("user_name", String.valueOf(ann.id))).setup().get();
        waitFor(() -> "ann".equals(((TextView) profile.findViewById(R.id.user_name)).getText().toString()));
        profile.findViewById(R.id.btn_topic).performClick();
        // The topic list only exists after the tab button is pressed, so the wait covers both its
        // creation and its load.
        waitFor(() -> profile.findViewById(R.id.user_topic_list) != null
                && shows((PullToRefreshListView) profile.findViewById(R.id.user_topic_list), "留学生活"));
        PullToRefreshListView topics = (PullToRefreshListView) profile.findViewById(R.id.user_topic_list);
        View row = rows(topics).get(rowWith(topics, "留学生活"));
        // The description comes from the store's topic record, which this test never sets.
        assertTrue(texts(row).contains("海外学习和生活的点滴"));
        row.findViewById(R.id.focus).performClick();
        TimelineData.Topic t = server.store.timeline.topics.get("留学生活");
        waitFor(() -> t.followers.contains(bob.id));
        TopicTimeLineActivity page = openRow(topics, "留学生活", TopicTimeLineActivity.class);
        // The topic page gets the bare name, without the # marks, under this extra.
        assertEquals("留学生活", page.getIntent().getStringExtra("PARAM_KEY_TOPIC_STRING"));
    }

    @Test
    public void topicPageWithFollowAndPost() {
        Store.User ann = user("ann");
        post(ann, "第一次上课 #留学生活#");
        post(ann, "另一个话题 #申请季#");
        login(ann);
        PullToRefreshListView feed = openFeed();
        TextView text = (TextView) rows(feed).get(rowWith(feed, "第一次上课 #留学生活#")).findViewById(R.id.expandable_text);
        // After "第一次上课 " the tag starts at offset 6, so the range 6 to 7 hits its span.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(6, 7, ClickableSpan.class);
        spans[0].onClick(text);
        TopicTimeLineActivity topic = started((Activity) feed.getContext(), TopicTimeLineActivity.class);
        // The title wraps the name in # marks, unlike the intent extra.
        waitFor(() -> "#留学生活#".equals(((TextView) topic.findViewById(R.id.topic_title)).getText().toString()));
        assertEquals("海外学习和生活的点滴", ((TextView) topic.findViewById(R.id.topic_description)).getText().toString());
        // Only the first post carries this tag, so the count is 1 and the other post must not be
        // listed.
        assertEquals("1", ((TextView) topic.findViewById(R.id.topic_cntPost)).getText().toString());
        PullToRefreshListView posts = (PullToRefreshListView) topic.findViewById(R.id.time_line_list);
        waitFor(() -> shows(posts, "第一次上课 #留学生活#"));
        assertFalse(shows(posts, "另一个话题 #申请季#"));

        // The follow button is pressed only after the menu area has become visible.
        waitFor(() -> topic.findViewById(R.id.menu_area).getVisibility() == View.VISIBLE);
        topic.findViewById(R.id.tt_follow).performClick();
        waitFor(() -> "取消关注".equals(((TextView) topic.findViewById(R.id.tt_text_follow)).getText().toString()));
        assertTrue(server.store.timeline.topics.get("留学生活").followers.contains(ann.id));

        topic.findViewById(R.id.tt_send_msg).performClick();
        SendTimeLineActivity send = started(topic, SendTimeLineActivity.class);
        // A post started from the topic page opens with the tag already in the text.
        assertEquals("#留学生活#", ((EditText) send.findViewById(R.id.time_line_edit)).getText().toString());
    }
}
