/*
 * Feeds the theme grid from the application's theme list and marks as selected the icon of the
 * theme the contact currently uses. selectTheme changes the contact held here and triggers a
 * rebind, so the highlight moves to the new pick.
 */
package com.ralnelor.totalk.setting;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;

import app.util.Logger;

import java.util.List;

public class ThemeAdapter extends BaseAdapter implements ThemeListener {
    private List<ContactSettings> themes;
    private Context context;
    private Contact contact;

    /**
     * The context must be an Activity whose application is MainApplication, since the theme list
     * is loaded through it.
     */
    public ThemeAdapter(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
        themes = ((MainApplication) ((Activity) this.context).getApplication())
                .loadThemes();
    }

    @Override
    public void selectTheme(ContactSettings theme) {
        contact.applyTheme(theme);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no items.
        return themes == null ? 0 : themes.size();
    }

    @Override
    public ContactSettings getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates the row and caches its icon only for a new view; recycled views reuse the
        // holder stored in their tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_app_theme, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view
                    .findViewById(R.id.imageViewAppThemeIcon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ContactSettings theme = getItem(position);
        holder.icon.setImageResource(theme.iconResId);
        // The selected state drives the highlight, set when this theme's name equals the contact's
        // current theme.
        holder.icon.setSelected(theme.theme.equals(contact.getTheme()));
        Logger.log("FAKETIME","Changed " + contact.getTheme() + "/" + theme.theme);
        return view;
    }

    class ViewHolder {
        ImageView icon;
    }
}
