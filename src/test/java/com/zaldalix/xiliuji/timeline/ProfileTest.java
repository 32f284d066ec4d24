/*
 * End-to-end Robolectric tests of the timeline's user pages. Each test seeds accounts, posts and
 * follow links straight into the in-process server store, logs a user in, and drives the screens
 * by clicks and direct span taps. It then checks both the views and the store. Robolectric does
 * not run an activity that another one starts, so started(...) takes the next queued intent and
 * builds its target; each hop must be consumed in order. Server replies come back asynchronously,
 * so their effects are awaited with waitFor rather than asserted at once.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.LinkedUsersActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.SearchUserActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import xiliuji.server.Store;

public class ProfileTest extends TimelineTestCase {

    @Test
    public void searchUsersAndFollowFromTheResults() {
        Store.User ann = user("ann");
        // The query typed below is "bob", so the row must show this user's full nick "bobby".
        Store.User bob = user("bobby");
        // openFeed waits until the list holds more rows than headers, so a post must exist for the
        // feed to count as loaded.
        post(bob, "大家好");
        login(ann);
        PullToRefreshListView feed = openFeed();
        Activity main = (Activity) feed.getContext();
        ((SubTitleBar) main.findViewById(R.id.time_line_title)).getRight_button().performClick();
        SearchUserActivity search = started(main, SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.user_search_edit)).setText("bob");
        ListView results = (ListView) search.findViewById(R.id.search_user_list);
        // Results load after the text changes; exactly one match is expected, since "ann" does not
        // contain "bob".
        waitFor(() -> results.getAdapter().getCount() == 1);
        // A null convertView makes the adapter inflate a fresh row bound to item 0, without laying
        // out the list.
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("bobby", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.focus).performClick();
        // The follow is checked in the store first, then the confirmation toast.
        waitFor(() -> server.store.userData.follows(ann.id, bob.id));
        waitFor(() -> "关注成功".equals(toast()));
        // Only the intent is checked here; the profile activity is not built.
        results.performItemClick(row, 0, 0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(TUserDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void profileFromAnAtNameWithFollowAndLetter() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        post(bob, "bob的帖子");
        post(ann, "@bob 一起去图书馆吗");
        login(ann);
        PullToRefreshListView feed = openFeed();
        // rowWith counts laid-out children, header rows included, so its index fits rows(feed)
        // directly.
        View row = rows(feed).get(rowWith(feed, "@bob 一起去图书馆吗"));
        TextView text = (TextView) row.findViewById(R.id.expandable_text);
        // The range 0 to 4 covers "@bob", the first four characters, so the first span found is
        // the mention link.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, 4, ClickableSpan.class);
        // Calling onClick skips touch handling; the start it queues is read by started below.
        spans[0].onClick(text);
        TUserDetailActivity profile = started((Activity) feed.getContext(), TUserDetailActivity.class);
        waitFor(() -> "bob".equals(((TextView) profile.findViewById(R.id.user_name)).getText().toString()));
        // The panel holding ap_follow and ap_private_msg must be visible for the clicks below to
        // stand for what a user can do.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.action_panel).getVisibility());
        // the profile's first tab lists bob's posts
        final PullToRefreshListView posts = (PullToRefreshListView) profile.findViewById(R.id.time_line_list);
        waitFor(() -> posts != null && shows(posts, "bob的帖子"));
        // The mention is ann's post, not bob's, so bob's post list must not include it.
        assertTrue(!shows(posts, "@bob 一起去图书馆吗"));

        profile.findViewById(R.id.ap_follow).performClick();
        waitFor(() -> server.store.userData.follows(ann.id, bob.id));
        waitFor(() -> "关注成功".equals(toast()));
        // After a follow, the same button's label turns into the unfollow text.
        assertEquals("取消关注", ((TextView) profile.findViewById(R.id.ap_text_follow)).getText().toString());

        profile.findViewById(R.id.ap_private_msg).performClick();
        Intent letter = shadowOf(profile).getNextStartedActivity();
        assertEquals(LetterListActivity.class.getName(), letter.getComponent().getClassName());
        // The letter screen gets the target's numeric id as a string extra.
        assertEquals(String.valueOf(bob.id), letter.getStringExtra("INIT_PARAMETER_TARGET_ID"));
    }

    @Test
    public void fansListAndFollowBack() {
        Store.User ann = user("ann");
        Store.User bob = user("bob");
        Store.User carl = user("carl");
        // Carl is made bob's only fan directly in the store, so bob's fans count reads 1.
        server.store.userData.follow(carl.id, bob.id, true);
        login(ann);
        // The profile is built from an intent that carries bob's id as a string under "user_name",
        // bypassing the feed.
        TUserDetailActivity profile = org.robolectric.Robolectric.buildActivity(TUserDetailActivity.class,
                new Intent().putExtra("user_name", String.valueOf(bob.id))).setup().get();
        waitFor(() -> "1".equals(((TextView) profile.findViewById(R.id.user_fans_count)).getText().toString()));
        profile.findViewById(R.id.user_fans_container).performClick();
        LinkedUsersActivity fans = started(profile, LinkedUsersActivity.class);
        PullToRefreshListView list = (PullToRefreshListView) fans.findViewById(R.id.linked_users_list);
        waitFor(() -> shows(list, "carl"));
        View row = rows(list).get(rowWith(list, "carl"));
        row.findViewById(R.id.focus).performClick();
        // A follow from the fans list goes through a dialog, and the request is only sent by its
        // follow button.
        ShadowDialog.getLatestDialog().findViewById(R.id.follow).performClick();
        waitFor(() -> server.store.userData.follows(ann.id, carl.id));
        waitFor(() -> "关注成功".equals(toast()));
    }
}
