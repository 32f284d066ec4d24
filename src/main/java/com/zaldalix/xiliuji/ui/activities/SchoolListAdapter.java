/*
 * Feeds a list widget with one row per SchoolMeta. Each row shows a logo loaded in the background
 * through Universal Image Loader, the Chinese and English names, a colored rank badge picked from
 * the school's attribute codes, and a summary line whose content depends on the item type given at
 * construction. Rows are recycled through a ViewHolder kept in the row's tag, so each bind sets
 * every field again to overwrite what the previous school left behind.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SchoolListAdapter extends BaseAdapter {
    private Context mContext;
    private List<SchoolMeta> mSchoolMetas;
    /**
     * Selects the summary line: 0 formats the numeric tuition and acceptance ratio, 1 uses
     * preformatted strings, and any other value shows the deadline field rd.
     */
    private int mItemType;

    public SchoolListAdapter(Context context, List<SchoolMeta> schoolMetas, int itemType) {
        mContext = context;
        mSchoolMetas = schoolMetas;
        this.mItemType = itemType;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return mSchoolMetas != null ? mSchoolMetas.size() : 0;
    }

    @Override
    public SchoolMeta getItem(int position) {
        // Returns null instead of throwing when the list is null or empty, or when position is at
        // or past its size; getView skips binding in that case.
        return mSchoolMetas != null && mSchoolMetas.size() > 0 && mSchoolMetas.size() > position ? mSchoolMetas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot and not the school when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // On a row's first use the layout is inflated once and its child views are cached in a
        // ViewHolder on the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_school_list_item,null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.school_logo);
            viewHolder.nameZh = (TextView) convertView.findViewById(R.id.school_name_zh);
            viewHolder.nameEn = (TextView) convertView.findViewById(R.id.school_name_en);
            viewHolder.rank = (TextView) convertView.findViewById(R.id.school_rank);
            viewHolder.attrs = (TextView) convertView.findViewById(R.id.school_attrs);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SchoolMeta schoolMeta = getItem(position);
        if (schoolMeta != null) {
            // Setting the default icon first keeps a recycled row from showing the previous
            // school's logo while the new one loads, and the icon stays when the logo URL is null
            // or empty.
            viewHolder.logo.setImageResource(R.drawable.default_school_icon);
            if (schoolMeta.logo != null && !schoolMeta.logo.equals("") && viewHolder.logo != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.default_school_icon)
                        .showImageOnFail(R.drawable.default_school_icon)
                        .cacheOnDisk(true)
                        .build();
                // The h=120 query parameter is appended to the logo URL as given; the options fall
                // back to the default icon for an empty URI or a failed load, and they cache
                // downloads on disk.
                ImageLoader.getInstance().displayImage(schoolMeta.logo+"?h=120", viewHolder.logo, options);
            }
            viewHolder.nameZh.setText(schoolMeta.nameZh);
            viewHolder.nameEn.setText(schoolMeta.nameEn);
            // show different rank by different school attr
            viewHolder.rank.setText("");
            viewHolder.rank.setBackgroundColor(Color.TRANSPARENT);
            if(schoolMeta.attrs != null && schoolMeta.attrs.length > 0) {
                // The first attribute equal, ignoring case, to one of the three known codes picks
                // the label prefix and color and ends the loop; unknown codes are skipped. A rank
                // of 9999 or more prints n/a, so rank 12 with ATTR_REGION shows 地区12.
                for(int i = 0;i < schoolMeta.attrs.length;i++) {
                    int rankNum = schoolMeta.rank;
                    String rankStr = rankNum + "";
                    if (rankNum >= 9999) {
                        rankStr = "n/a";
                    }
                    String attr = schoolMeta.attrs[i];
                    if( attr.equalsIgnoreCase("ATTR_ART_SCI") ){
                        viewHolder.rank.setText("文理" + rankStr);
                        viewHolder.rank.setBackgroundColor(Color.parseColor("#0c84f4"));
                        break;
                    }else if( attr.equalsIgnoreCase("ATTR_REGION") ){
                        viewHolder.rank.setText("地区" + rankStr);
                        viewHolder.rank.setBackgroundColor(Color.parseColor("#4E92DF"));
                        break;
                    }else if( attr.equalsIgnoreCase("ATTR_RESEARCH") ){
                        viewHolder.rank.setText("综排" + rankStr);
                        viewHolder.rank.setBackgroundColor(Color.parseColor("#3146a1"));
                        break;
                    }
                }
            }
            if (mItemType == 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("$").append(schoolMeta.tuition).append("/年")
                        .append("  |  ");
                // The int cast truncates, so an accept_ratio of 0.129 prints 12%.
                sb.append((int)(schoolMeta.accept_ratio * 100)).append("%全校录取率");
                viewHolder.attrs.setText(sb.toString());
            }else if(mItemType == 1){
                StringBuilder sb = new StringBuilder();
                sb.append(schoolMeta.tuitionString).append("/年")
                        .append("  |  ");
                // Unlike type 0, no $ sign or % sign is added here, so the preformatted strings
                // must carry them.
                sb.append(schoolMeta.accept_ratioString).append("全校录取率");
                viewHolder.attrs.setText(sb.toString());
            }else{
                // Every item type other than 0 and 1 shows rd after the deadline label.
                viewHolder.attrs.setText("截止日期: " + schoolMeta.rd);
            }
        }
        return convertView;
    }

    /**
     * Holds a row's child views; one instance lives in the tag of each inflated row.
     */
    private static class ViewHolder {
        ImageView logo;
        TextView nameZh;
        TextView nameEn;
        TextView rank;
        TextView attrs;
    }
}
