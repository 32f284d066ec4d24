/*
 * An emoji keyboard: a fixed-height ViewPager with one grid page for each list from
 * EmojiConversionUtil.emojiLists. Tapping a cell edits the EditText set by bindEditText at its
 * cursor or selection. It inserts the span that addEmoji builds, or, for the delete icon, removes
 * the selection, a whole emoji key, or one character. It starts hidden, and the show and hide
 * methods only change its visibility.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltador.android.tools.system.SystemUtil;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.Emoji;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;

import java.util.List;

/**
 * The emoji keyboard below an input bar: pages of EmojiConversionUtil's emojis (20 and a delete
 * key each). A tap inserts the emoji's key, shown as its image, at the cursor of the bound
 * EditText; the delete key removes the emoji or character before the cursor. Hidden until
 * showOrHideEmojiView().
 */
public class EmojiInputView extends LinearLayout {

    /**
     * Passed to addEmoji as the emoji size and doubled for the grid cell height, so each cell is
     * 40dp tall.
     */
    private static final int EMOJI_SIZE = 20;
    /**
     * With 7 columns, a page of 21 items fills exactly 3 rows.
     */
    private static final int COLUMNS = 7;

    private EditText mEditText;

    public EmojiInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Starts hidden; showOrHideEmojiView makes it visible.
        setVisibility(GONE);
        ViewPager pager = new ViewPager(context);
        // The pager is fixed at 160dp tall whatever the number of rows on a page.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, SystemUtil.dpToPx(160)));
        // Each inner list becomes one pager page, and its order is the order of the cells on that
        // page.
        final List<List<Emoji>> pages = EmojiConversionUtil.getInstance(context).emojiLists;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new grid is built each time a page is brought in. The grid itself is the page
                // key, which is why isViewFromObject compares identity and destroyItem removes it
                // as a View.
                GridView grid = createPage(pages.get(position));
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private GridView createPage(final List<Emoji> emojis) {
        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public Emoji getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell only when it is already an ImageView.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, SystemUtil.dpToPx(EMOJI_SIZE * 2)));
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int id = getItem(position).getId();
                // An id of 0 marks an empty cell: it shows no image, and onEmojiClick ignores taps
                // on it.
                if (id != 0) {
                    image.setImageResource(id);
                } else {
                    image.setImageDrawable(null);
                }
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEmojiClick(emojis.get(position));
            }
        });
        return grid;
    }

    private void onEmojiClick(Emoji emoji) {
        // Nothing happens until bindEditText has been called, and taps on empty cells do nothing.
        if (mEditText == null || emoji.getId() == 0) {
            return;
        }
        Editable text = mEditText.getText();
        // The selection can be -1 when the field has no cursor. Both ends are clamped so start is
        // at least 0 and end at least start.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), start);
        // The delete icon edits text instead of inserting: a selection is removed whole, otherwise
        // it removes what lengthBefore measures before the cursor, and at position 0 nothing
        // changes.
        if (emoji.getId() == R.drawable.emoji_del_icon) {
            if (end > start) {
                text.delete(start, end);
            } else if (start > 0) {
                // For example, with "ab[x]" and the cursor at 5, the text loses all of "[x]" if
                // that is an emoji string, and only "]" if it is not.
                text.delete(start - lengthBefore(text, start), start);
            }
            return;
        }
        // addEmoji builds a span for the emoji's character text. If it returns null, nothing is
        // inserted.
        SpannableString span = EmojiConversionUtil.getInstance(getContext())
                .addEmoji(getContext(), emoji.getId(), emoji.getCharacter(), EMOJI_SIZE);
        if (span != null) {
            // Replaces the selection, if any, so selected text is overwritten by the emoji.
            text.replace(start, end, span);
        }
    }

    /** Length of the emoji key ending at pos, or 1 for a plain character. */
    private int lengthBefore(Editable text, int pos) {
        // Only text before pos is inspected. The key is taken from the last '[' to pos and must
        // end in ']' and pass isEmojiString as a whole.
        String before = text.subSequence(0, pos).toString();
        if (before.endsWith("]")) {
            int open = before.lastIndexOf('[');
            if (open >= 0 && EmojiConversionUtil.getInstance(getContext()).isEmojiString(before.substring(open))) {
                return pos - open;
            }
        }
        return 1;
    }

    /**
     * Must be called before taps have any effect. A later call moves the keyboard to another
     * field.
     */
    public void bindEditText(EditText editText) {
        mEditText = editText;
    }

    public boolean isEmojiViewShow() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Flips between VISIBLE and GONE. GONE frees the keyboard's space in the layout, which
     * INVISIBLE would not.
     */
    public void showOrHideEmojiView() {
        setVisibility(isEmojiViewShow() ? GONE : VISIBLE);
    }

    public void hideEmojiView() {
        setVisibility(GONE);
    }
}
