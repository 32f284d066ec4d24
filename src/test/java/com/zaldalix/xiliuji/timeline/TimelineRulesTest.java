/*
 * Robolectric tests of rules the timeline screens depend on. Post text with markup characters
 * comes back unchanged, and a guest's comment is refused with a permission toast. An empty mention
 * page fills after a refresh. Emoji keys go in as one span and are deleted whole. A quoted post
 * keeps its report menu, and taps on a row's text open either the post or its topic. Data is
 * seeded through the TimelineTestCase helpers before screens open. The local helpers tap and
 * nextStarted dispatch raw touches and read started intents.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.timeline.SendTimeLineActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserAtMeActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TimeLineDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TopicTimeLineActivity;
import com.zaldalix.xiliuji.widget.EmojiInputView;
import com.zaldalix.xiliuji.widget.TextViewFixTouchConsume;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

/** The rules the timeline's jobs rest on: text as written, permission answers, empty pages, spans, emoji keys. */
public class TimelineRulesTest extends TimelineTestCase {

    @Test
    public void postTextComesBackAsWrittenAndQuotesKeepTheirLinks() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        // The text mixes <, >, & and quotes with a topic tag, so any escaping or unescaping on the
        // way through server and views would alter it.
        TimelineData.Post original = post(ann, "托福 <110> & GRE 'ok' #申请季#");
        // Bob's repost quotes the original; a plain post from post() passes 0 in these two places
        // instead.
        server.store.timeline.addPost(bob.id, "转发 @ann", null, original.id, original.id);
        // logout clears the stored uid and key, so the feed is loaded as a guest.
        logout();
        PullToRefreshListView feed = openFeed();
        assertTrue(shows(feed, "托福 <110> & GRE 'ok' #申请季#"));
        TimeLineDetailActivity detail = openRow(feed, "转发 @ann", TimeLineDetailActivity.class);
        TextView quote = (TextView) detail.findViewById(R.id.quota);
        assertEquals("托福 <110> & GRE 'ok' #申请季#", quote.getText().toString());
        // The quote keeps the link movement method, so its tags and mentions stay tappable inside
        // the detail screen.
        assertTrue(quote.getMovementMethod() instanceof TextViewFixTouchConsume.LocalLinkMovementMethod);
    }

    @Test
    public void commentWithoutLoginIsRefusedAsNoPermission() {
        Store.User ann = user("ann");
        post(ann, "欢迎提问");
        logout();
        PullToRefreshListView feed = openFeed();
        TimeLineDetailActivity detail = openRow(feed, "欢迎提问", TimeLineDetailActivity.class);
        ((EditText) detail.findViewById(R.id.chat_send_edit)).setText("请问");
        // The guest's send must be refused both in the UI (toast) and on the server (no comment
        // stored).
        detail.findViewById(R.id.send_image_btn).performClick();
        waitFor(() -> "没有发送权限".equals(toast()));
        assertTrue(server.store.timeline.comments.isEmpty());
    }

    @Test
    public void emptyAtMePageThenARefreshShowsNewMentions() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        login(ann);
        TUserAtMeActivity atMe = Robolectric.buildActivity(TUserAtMeActivity.class, new Intent()).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) atMe.findViewById(R.id.time_line_list);
        // Ann has no mentions yet, so the page must first show its empty view.
        waitFor(() -> atMe.findViewById(R.id.empty).getVisibility() == android.view.View.VISIBLE);
        TimelineData.Post p = post(bob, "@ann 在吗");
        // The new mention is linked to ann's at-me list through the store, and only the refresh
        // below may bring it in.
        server.store.timeline.addAtMe(ann.id, p.id);
        pull(list, true);
        waitFor(() -> shows(list, "@ann 在吗"));
    }

    @Test
    public void emojiPanelInsertsKeysAndDeletesThemWhole() {
        login(user("ann"));
        SendTimeLineActivity send = Robolectric.buildActivity(SendTimeLineActivity.class, new Intent()).setup().get();
        EditText edit = (EditText) send.findViewById(R.id.time_line_edit);
        edit.setText("好");
        // The caret sits after "好", so the emoji key is inserted there.
        edit.setSelection(1);
        send.findViewById(R.id.emoji_message_btn).performClick();
        EmojiInputView panel = (EmojiInputView) send.findViewById(R.id.send_time_line_emoji);
        assertTrue(panel.isEmojiViewShow());
        ViewPager pager = (ViewPager) panel.getChildAt(0);
        // The pager is measured and laid out by hand so that it creates its first page; otherwise
        // getChildAt(0) would find no GridView.
        pager.measure(1080, 600);
        pager.layout(0, 0, 1080, 600);
        GridView page = (GridView) pager.getChildAt(0);
        // The first key inserts its bracketed text key, drawn by one ImageSpan.
        page.performItemClick(null, 0, 0);
        assertEquals("好[微笑]", edit.getText().toString());
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        // One delete removes the whole four-character key "[微笑]" at once, not just the closing
        // bracket; the next one removes "好".
        page.performItemClick(null, 20, 20); // the delete key
        assertEquals("好", edit.getText().toString());
        page.performItemClick(null, 20, 20);
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void quotedPostOpenedFromTheFeedKeepsItsMenu() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        TimelineData.Post original = post(ann, "原帖内容");
        server.store.timeline.addPost(bob.id, "转发一下", null, original.id, original.id);
        login(bob);
        PullToRefreshListView feed = openFeed();
        // Tapping the quote box inside bob's repost opens the quoted original, not the repost.
        rows(feed).get(rowWith(feed, "转发一下")).findViewById(R.id.quota_content).performClick();
        TimeLineDetailActivity detail = started((android.app.Activity) feed.getContext(), TimeLineDetailActivity.class);
        assertEquals("原帖内容", ((TextView) detail.findViewById(R.id.content)).getText().toString());
        detail.findViewById(R.id.menu).performClick();
        android.view.View menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Bob is signed in and the original is ann's, so the delete entry is hidden while report
        // stays available.
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.sec_delete).getVisibility());
        menu.findViewById(R.id.sec_report).performClick();
        waitFor(() -> "举报成功".equals(toast()));
        // The report is stored under the original's id, showing that the menu acted on the quoted
        // post.
        assertEquals(String.valueOf(original.id), server.store.timeline.reports.get(0).id);
    }

    @Test
    public void aTapOnARowsTextOpensThePostAndOnItsTopicTheTopic() {
        post(user("ann"), "一段很普通的文字 #留学生活#");
        logout();
        PullToRefreshListView feed = openFeed();
        android.app.Activity main = (android.app.Activity) feed.getContext();
        TextView text = (TextView) rows(feed).get(rowWith(feed, "一段很普通的文字 #留学生活#")).findViewById(R.id.expandable_text);
        // One pixel past the start of character 0 lands in plain text; the tag "#留学生活#" spans
        // offsets 9 to 14, so offset 12 falls inside it.
        float plain = text.getLayout().getPrimaryHorizontal(0) + 1;
        float topic = text.getLayout().getPrimaryHorizontal(12);
        tap(feed, text, plain);
        assertEquals(TimeLineDetailActivity.class.getName(), nextStarted(main));
        tap(feed, text, topic);
        assertEquals(TopicTimeLineActivity.class.getName(), nextStarted(main));
        tap(feed, text, -1); // past the end of the line
        // A tap where no span lies falls back to opening the post.
        assertEquals(TimeLineDetailActivity.class.getName(), nextStarted(main));
    }

    /** A finger tap on the list, at x (in the text's own coordinates, -1: near its right edge) on the text's first line. */
    private static void tap(PullToRefreshListView list, TextView text, float x) {
        // rows lays out the list at 1080 by 20000, so the text has a size and a window position
        // before coordinates are read.
        rows(list);
        if (x < 0) x = text.getWidth() - 10;
        int[] at = new int[2], origin = new int[2];
        text.getLocationInWindow(at);
        list.getRefreshableView().getLocationInWindow(origin);
        // The point is moved into list coordinates: text offset in the window minus the list's,
        // plus padding, plus x. For example, text at 40, list at 0, padding 10 and x 3 give 53.
        // The y value is 5 pixels into the first line.
        float lx = at[0] - origin[0] + text.getTotalPaddingLeft() + x;
        float ly = at[1] - origin[1] + text.getTotalPaddingTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make a tap that the list passes to the
        // row's text.
        list.getRefreshableView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, lx, ly, 0));
        list.getRefreshableView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, lx, ly, 0));
        // Idling the main looper for a second runs any delayed click handling before the started
        // intent is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static String nextStarted(android.app.Activity a) {
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        // Each call takes one intent off the queue, so every tap is checked against its own start;
        // null means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }
}
