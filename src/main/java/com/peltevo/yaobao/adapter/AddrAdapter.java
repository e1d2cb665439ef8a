/*
 * Feeds a list view with Address rows: getView inflates the row layout only when no recycled view
 * is given, caches its text and arrow views in tags, then restyles the row on each call. City
 * entries get a highlighted style when the county-and-city flag is set, and other rows alternate
 * two backgrounds by even or odd position. The list is kept by reference, so changes to it show
 * once the adapter is told its data changed.
 */
package com.peltevo.yaobao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.Address;

import java.util.ArrayList;

public class AddrAdapter extends BaseAdapter {
    private ArrayList<Address> mAddrs;
    private Context mContext;
    /**
     * Shows or hides the arrow on every row alike, and only the constructor sets it.
     */
    private boolean more = false;

    public AddrAdapter(Context context, ArrayList<Address> addr, boolean more,
            boolean countyAndCity) {
        mContext = context;
        mAddrs = addr;
        this.more = more;
        mCountyAndCity = countyAndCity;
    }

    @Override
    public int getCount() {
        return mAddrs.size();
    }

    @Override
    public Object getItem(int position) {
        return mAddrs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // 列表 Item 的布局文件
            convertView = LayoutInflater.from(mContext).inflate(R.layout.address_pro_list_item, null);
            // The untagged slot holds the text view and the keyed slot holds the arrow, so
            // recycled rows skip findViewById.
            convertView.setTag(convertView.findViewById(R.id.addr_pro_list_item_tv_content));
            convertView.setTag(R.id.addr_pro_list_item_img_more, convertView.findViewById(R.id.addr_pro_list_item_img_more));
        }
        final View triangleView = (View) convertView.getTag(R.id.addr_pro_list_item_img_more);
        if (more) {
            triangleView.setVisibility(View.VISIBLE);
        } else {
            triangleView.setVisibility(View.GONE);
        }

        Address addr = mAddrs.get(position);
        TextView textView = (TextView) convertView.getTag();
        textView.setText(addr.name);
        // Padding, background and color are set in each branch because a recycled view keeps the
        // last row's style; e.g. with the flag on, a city at position 3 is white on the city
        // background, while a county at 4 uses item_one and at 5 item_two.
        if (mCountyAndCity && addr.type == Address.TYPE_CITY) {
            convertView.setBackgroundResource(R.drawable.addr_list_item_city_fix);
            textView.setPadding(0, textView.getResources().getDimensionPixelSize(
                    R.dimen.address_city_padding), 0, textView.getResources()
                    .getDimensionPixelSize(R.dimen.address_city_padding));
            textView.setTextColor(Color.WHITE);
        } else if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.addr_list_item_one);
            textView.setPadding(0, textView.getResources().getDimensionPixelSize(
                    R.dimen.address_county_padding), 0, textView.getResources()
                    .getDimensionPixelSize(R.dimen.address_county_padding));
            textView.setTextColor(Color.BLACK);
        } else {
            convertView.setBackgroundResource(R.drawable.addr_list_item_two);
            textView.setPadding(0, textView.getResources().getDimensionPixelSize(
                    R.dimen.address_county_padding), 0, textView.getResources()
                    .getDimensionPixelSize(R.dimen.address_county_padding));
            textView.setTextColor(Color.BLACK);
        }
        // Lets code holding the row view fetch its Address.
        convertView.setTag(R.id.address_lv_content, addr);
        return convertView;
    }

    private boolean mCountyAndCity = false;
}
