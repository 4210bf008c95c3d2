/*
 * Plain holder for one menu row's icon and title, read directly by MenuAdapter.getView.
 */
package com.ralnelor.totalk.menu;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
    public Drawable icon;
    public String title;

    public MenuItem2() {

    }

    public MenuItem2(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }
}
