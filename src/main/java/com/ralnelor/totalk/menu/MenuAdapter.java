/*
 * Fills a ListView with menu rows from a list of MenuItem2, each showing an icon and a title. A
 * row is drawn as selected when its position plus positionOffset equals the list's checked
 * position; all other rows use the unselected colour. setItems triggers a redraw, but the colour
 * and layout setters do not, so they should be called before items are set.
 */
package com.ralnelor.totalk.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelor.totalk.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<MenuItem2> items;
    private int selectedColor;
    private int unselectedColor;
    /**
     * A custom layout must contain the imageViewMenuIcon, textViewMenuName, layoutMenuHightlight
     * and layoutMenuBackground ids used in getView.
     */
    private int layoutResId = R.layout.item_menu;

    private ListView listView;

    Context context;

    public MenuAdapter(Context context, ListView list) {
        this.context = context;
        this.listView = list;
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
    }

    private int positionOffset;

    public void setItems(List<MenuItem2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }



    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // Before setItems is called, or with a null list, the menu shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and both branches below reset the visibility and colours so no
        // state carries over from a previous row.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);

        MenuItem2 item = getItem(position);
        ((ImageView)convertView.findViewById(R.id.imageViewMenuIcon)).setImageDrawable(item.icon);
        ((TextView)convertView.findViewById(R.id.textViewMenuName)).setText(item.title);

        // With positionOffset 0 and checked position 2, row 2 hides its highlight strip and gets
        // the selected colour. When nothing is checked, getCheckedItemPosition returns -1 and
        // every row is drawn unselected.
        if (listView.getCheckedItemPosition() == position+positionOffset) {
            convertView.findViewById(R.id.layoutMenuHightlight).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.layoutMenuHightlight).setBackgroundColor(selectedColor);
            convertView.findViewById(R.id.layoutMenuBackground).setBackgroundColor(selectedColor);
        } else {
            convertView.findViewById(R.id.layoutMenuHightlight).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.layoutMenuHightlight).setBackgroundColor(unselectedColor);
            convertView.findViewById(R.id.layoutMenuBackground).setBackgroundColor(unselectedColor);
        }
        return convertView;
    }
}
