/*
 * Turns plain chat and timeline text into styled text: bracketed emoji codes become inline images,
 * #topic# and @user runs become blue clickable spans, and web addresses are replaced by a short
 * link label with an icon. A single instance, built on first use, loads the emoji table from
 * EmojiProcessor into emojiMap (code to drawable name) and emojis (entries with a resolved
 * drawable), then splits emojis into fixed pages for a picker. Each converter compiles its pattern
 * and hands the text to a matching deal method, which attaches spans in place; only the web-link
 * step builds a new string.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;

import com.zaltador.android.tools.system.SystemUtil;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.Emoji;
import com.zaldalix.xiliuji.ui.activities.CommonWebActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TopicTimeLineActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiConversionUtil {

    /**
     * Emoji slots per picker page; getData appends a delete entry after these, so each page list
     * holds pageSize + 1 items.
     */
    private int pageSize = 20;
    private static EmojiConversionUtil mFaceConversionUtil;
    /** 保存于内存中的表情HashMap */
    private HashMap<String, String> emojiMap = new HashMap<String, String>();
    /** 保存于内存中的表情集合 */
    private List<Emoji> emojis = new ArrayList<Emoji>();
    /** 每一页显示的表情 */
    public List<List<Emoji>> emojiLists = new ArrayList<List<Emoji>>();

    /**
     * A new instance starts with an empty list, so construction always reads and parses the config
     * once.
     */
    private EmojiConversionUtil(Context context) {
        if (emojis == null || emojis.size() == 0) {
            getFileText(context);
        }
    }

    /**
     * 得到一个EmojiConversionUtil对象
     */
    public static EmojiConversionUtil getInstance(Context context) {
        // The context from the first call loads the table; later calls return the same instance
        // and their context is not used for loading.
        if (mFaceConversionUtil == null) {
            mFaceConversionUtil = new EmojiConversionUtil(context);
        }
        return mFaceConversionUtil;
    }

    /**
     * 检验是否是一个emoji字符串
     */
    public boolean isEmojiString(String faceName) {
        // True only when faceName is an exact key from the config with a non-empty drawable name.
        String emoji = emojiMap.get(faceName);
        return !TextUtils.isEmpty(emoji);
    }

    /**
     * 获得表情
     *
     */
    public SpannableString getExpressionString(Context context, String text, int emojiSize) {
        SpannableString spannableString = new SpannableString(text);
        //正则表达式比配字符串里是否含有表情，如：我好[开心]啊
        String zhengze = "\\[[^\\]]+\\]";
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        try {
            // Spans are set in place; if conversion throws, the text keeps the spans attached
            // before the failure and is still returned.
            dealExpression(context, spannableString, sinaPatten, 0, emojiSize);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得表情
     *
     */
    public SpannableString getExpressionString(Context context, SpannableString spannableString, int emojiSize) {
        //正则表达式比配字符串里是否含有表情，如： 我好[开心]啊
        String zhengze = "\\[[^\\]]+\\]";
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        try {
            // Unlike the String overload, this adds image spans to the caller's own object, so
            // spans already on it, such as links, topics or mentions, stay.
            dealExpression(context, spannableString, sinaPatten, 0, emojiSize);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得带#号的主体
     *
     */
    public SpannableString getTopicString(Context context, String text) {
        SpannableString spannableString = new SpannableString(text);
        //正则表达式比配字符串里是否含有#号的主体，如： 我好#开心#啊
        String zhengze = "#([^\\#|.]+)#";
        Pattern sinaPatten = Pattern.compile(zhengze);
        try {
            dealTopicExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealTopicExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得带#号的主体
     *
     */
    public SpannableString getTopicString(Context context, SpannableString spannableString) {
        //正则表达式比配字符串里是否含有#号的主体，如： 我好#开心#啊
        String zhengze = "#([^\\#|.]+)#";
        Pattern sinaPatten = Pattern.compile(zhengze);
        try {
            // Spans go onto the given object, so link spans set earlier survive.
            dealTopicExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealTopicExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得@一个用户
     *
     */
    public SpannableString getAtUserString(Context context, String text) {
        SpannableString spannableString = new SpannableString(text);
        //正则表达式比配字符串里是否含有@字符串
        String zhengze = "@[^\\s:]+";
        Pattern sinaPatten = Pattern.compile(zhengze);
        try {
            dealAtUserExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealAtUserExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得@一个用户
     *
     */
    public SpannableString getAtUserString(Context context, SpannableString spannableString) {
        //正则表达式比配字符串里是否含有@字符串
        Pattern sinaPatten = Pattern.compile("@[^@\\s:]+",Pattern.CASE_INSENSITIVE);
        // This pattern also stops at '@', so "@a@b" gives two mentions, "@a" and "@b".
        try {
            dealAtUserExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealAtUserExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * 获得WebLink
     *
     */
    public SpannableString getWebLinkString(Context context, String text) {
        SpannableString spannableString = new SpannableString(text);
        //正则表达式比配字符串里是否含有网页链接
        String zhengze = "https?://[^\\s\\?]+(\\?[^\\s:]*)?";
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        try {
            // The result replaces the local variable because the link step returns a new string;
            // if it throws, the original text comes back unchanged.
            spannableString = dealWebLinkExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealAtUserExpression", e.getMessage());
        }
        return spannableString;


    }

    public SpannableString getTimeLineViewString(Context context, String text, int emojiSize) {
        // Web links go first because dealWebLinkExpression rebuilds the string from plain text,
        // which would drop spans set by earlier steps, and because removing the URL keeps an '@'
        // or '#' inside it from being taken as a mention or topic. The later steps add spans to
        // that same object.
        return getExpressionString(context, getAtUserString(context, getTopicString(context, getWebLinkString(context, text))), emojiSize);
    }

    public SpannableString addEmoji(Context context, int emojiCode, String emojiString, int emojiSize) {
        // Returns null for an empty code string, so callers must handle a null result.
        if (TextUtils.isEmpty(emojiString)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), emojiCode);
        // emojiSize is in dp; 20 at density 2.0 gives a 40 by 40 pixel bitmap, and the span then
        // covers the whole emojiString.
        int getHeight = (int)(emojiSize * SystemUtil.getDeviceDisplayMetrics(context).density);
        bitmap = Bitmap.createScaledBitmap(bitmap, getHeight, getHeight, true);
        ImageCenterSpan imageSpan = new ImageCenterSpan(context, bitmap);
        SpannableString spannableString = new SpannableString(emojiString);
        spannableString.setSpan(imageSpan, 0, emojiString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void dealExpression(Context context,
                                SpannableString spannableString, Pattern patten, int start, int emojiSize) throws Exception {
        // Each call rescans from the string's start and skips matches before start, so one call
        // level converts one emoji and recurses for the rest; unknown codes or missing drawables
        // are passed over by the loop without recursing.
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            String value = emojiMap.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // The drawable is looked up by the name stored in emojiMap; 0 means no such resource,
            // and the code stays as plain text.
            int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            if (resId == 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            int getHeight = (int)(emojiSize * SystemUtil.getDeviceDisplayMetrics(context).density);
            bitmap = Bitmap.createScaledBitmap(bitmap, getHeight, getHeight, true);
            ImageCenterSpan imageSpan = new ImageCenterSpan(context, bitmap);
            // key.length() equals the match length, so end is the index just past the ']'.
            int end = matcher.start() + key.length();
            spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (end < spannableString.length()) {// 如果整个字符串还未验证完，则继续。。
                dealExpression(context, spannableString, patten, end, emojiSize);
            }
            // Stops this level after the first converted match, since any later ones were handled
            // by the recursive call.
            break;
        }
    }

    private void dealTopicExpression(Context context,
                                     SpannableString spannableString, Pattern patten, int start) throws Exception {
        // Same rescan-and-recurse scheme as dealExpression, but every match gets a span because
        // topics need no lookup.
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            int end = matcher.start() + key.length();
            spannableString.setSpan(new TopicClickSpan(context, key), matcher.start(), end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (end < spannableString.length()) {// 如果整个字符串还未验证完，则继续。。
                dealTopicExpression(context, spannableString, patten, end);
            }
            break;
        }
    }

    private void dealAtUserExpression(Context context,
                                      SpannableString spannableString, Pattern patten, int start) throws Exception {
        // Same scheme again for mentions; the whole '@name' run gets the click span.
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            int end = matcher.start() + key.length();
            spannableString.setSpan(new AtUserClickSpan(context, key), matcher.start(), end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (end < spannableString.length()) {// 如果整个字符串还未验证完，则继续。。
                dealAtUserExpression(context, spannableString, patten, end);
            }
            break;
        }
    }

    private SpannableString dealWebLinkExpression(Context context,
                                            SpannableString text, Pattern patten, int start) throws Exception {
        // Works on a plain copy, so spans already on text are not carried into the returned
        // string.
        String origText = text.toString();
        Matcher matcher = patten.matcher(origText);
        ArrayList<Integer> idx = new ArrayList<Integer>();
        ArrayList<String> urls = new ArrayList<String>();
        while (matcher.find()) {
            String key = matcher.group();
            int startidx = matcher.start();
            // The span range covers the whole label, '~' plus four characters, so endidx is
            // startidx + 5.
            int endidx = startidx + "~网页链接".length();
            // Each recorded index is taken in the text after earlier replacements, which all lie
            // before this match, so the indexes stay valid in the final string.
            idx.add(startidx);
            idx.add(endidx);
            urls.add(key);
            // Only this occurrence is swapped; later copies of the same URL are found on later passes.
            // The matcher must be rebuilt because the text changed.
            origText = origText.substring(0, startidx) + "~网页链接" + origText.substring(matcher.end());
            matcher = patten.matcher(origText);
        }
        SpannableString text1 = new SpannableString(origText);
        for(int i = 0; i < idx.size(); i += 2){
            int startidx = idx.get(i);
            int endidx = idx.get(i + 1);
            String url = urls.get(i/2);
            text1.setSpan(new WebUrlClickSpan(context, url), startidx, endidx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.web_link_icon);
            ImageCenterSpan imageSpan = new ImageCenterSpan(context, bitmap);
            // The icon covers only the '~', so it takes that character's place and the four label
            // characters stay visible as clickable text.
            text1.setSpan(imageSpan, startidx, startidx + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return text1;
    }

    /**
     * 读取表情配置文件并解析
     *
     */
    private void getFileText(Context context) {
        // 从配置文件中读取表情数据
        List<String> reslist = EmojiProcessor.getEmojiFile(context);

        // 解析表情数据并分页
        parseData(reslist, context);

    }

    /**
     * 解析字符
     *
     */
    private void parseData(List<String> data, Context context) {
        // A null list, as when the config could not be read, leaves the map, emoji list and pages
        // empty.
        if (data == null) {
            return;
        }
        try {
            for (String str : data) {
                // Each line has the form "file.ext,code"; for "smile.png,[smile]" the code
                // "[smile]" maps to the drawable name "smile".
                String[] text = str.split(",");
                String fileName = text[0]
                        .substring(0, text[0].lastIndexOf("."));

                // The map entry is added even when no drawable exists, so isEmojiString can be
                // true for a code that dealExpression then leaves as text.
                emojiMap.put(text[1], fileName);

                int resID = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

                // Only codes with an existing drawable enter emojis and so the picker pages.
                if (resID != 0) {
                    Emoji entry = new Emoji();
                    entry.setId(resID);
                    entry.setCharacter(text[1]);
                    entry.setFaceName(fileName);
                    emojis.add(entry);
                }

            }



            // Rounds up: 45 emojis give 45/20 = 2.25, so 3 pages; 40 give exactly 2.
            int pageCount = (int) Math.ceil(emojis.size() / (double) pageSize);

            for (int i = 0; i < pageCount; i++) {
                emojiLists.add(getData(i));

            }

        } catch (Exception e) {
            // A malformed line (no comma, or no '.' in the file name) throws and ends parsing
            // there; entries read so far stay, but no pages are built.
            e.printStackTrace();
        }

    }

    /**
     * 获取分页数据
     *
     */
    private List<Emoji> getData(int page) {
        // For 45 emojis, page 2 takes indexes 40 to 45: five emojis, fifteen blank Emoji fillers,
        // then the delete entry, 21 items in all.
        int startIndex = page * pageSize;
        int endIndex = startIndex + pageSize;

        if (endIndex > emojis.size()) {
            endIndex = emojis.size();
        }
        // 不这么写，不能得到最后不足20的那次数据
        List<Emoji> list = new ArrayList<Emoji>();
        // The sublist is copied into a new list so padding does not change emojis.
        list.addAll(emojis.subList(startIndex, endIndex));
        if (list.size() < pageSize) {
            for (int i = list.size(); i < pageSize; i++) {
                Emoji object = new Emoji();
                list.add(object);
            }
        }
        // After padding the size always equals pageSize, so every page ends with the entry whose
        // id is the delete icon.
        if (list.size() == pageSize) {
            Emoji object = new Emoji();
            object.setId(R.drawable.emoji_del_icon);
            list.add(object);
        }
        return list;
    }

    /**
     * Image span that centers its bitmap on the text line instead of resting it on the baseline.
     */
    class ImageCenterSpan extends ImageSpan {

        public ImageCenterSpan(Context arg0,  Bitmap arg1) {
            super(arg0, arg1);
        }

        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm)
        {
            Drawable d = getDrawable();
            Rect rect = d.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                // Rewrites the line metrics so the image is centered: for a 40 px drawable and 20
                // px font, top = 20 - 5 = 15 and bottom = 20 + 5 = 25, giving ascent -25 and
                // descent 15, a 40 px line.
                int fontHeight = fmPaint.bottom - fmPaint.top;
                int drHeight = rect.bottom - rect.top;

                int top = drHeight/2 - fontHeight/4;
                int bottom = drHeight/2 + fontHeight/4;

                fm.ascent = -bottom;
                fm.top = -bottom;
                fm.bottom = top;
                fm.descent = top;
            }
            // The right edge of the drawable bounds serves as the advance width of the span.
            return rect.right;
        }
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint)
        {
            Drawable b = getDrawable();
            canvas.save();
            // Moves the drawable to the middle of the line box; with top 0, bottom 60 and a 40 px
            // drawable the image starts at y = 10. save and restore keep the shift off later
            // drawing.
            int transY = (bottom - top - b.getBounds().bottom)/2 + top;
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }

    class TopicClickSpan extends ClickableSpan {
        private Context mContext;
        private String mText;
        public TopicClickSpan(Context context, String text) {
            mContext = context;
            // Drops the first and last characters, the two '#', so "#开心#" passes "开心" to the topic
            // screen.
            mText = text.substring(1, text.length() - 1);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // Link color with no underline, shared by all three click spans.
            ds.setColor(Color.parseColor("#166fdd"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent i = new Intent(mContext, TopicTimeLineActivity.class);
            i.putExtra("PARAM_KEY_TOPIC_STRING", mText);
            mContext.startActivity(i);
        }

    }

    class AtUserClickSpan extends ClickableSpan {
        private Context mContext;
        private String mText;
        public AtUserClickSpan(Context context, String text) {
            mContext = context;
            // Drops the leading '@' and passes the bare name to the user detail screen.
            mText = text.substring(1);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#166fdd"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            TUserDetailActivity.toDetail(mContext, mText, 2);
        }

    }

    class WebUrlClickSpan extends ClickableSpan {
        private Context mContext;
        private String mText;
        public WebUrlClickSpan(Context context, String text) {
            mContext = context;
            // Keeps the full URL, since the visible text only shows the link label.
            mText = text;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#166fdd"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            CommonWebActivity.gotoCommonWebActivity(mContext, mText);
        }

    }
}
