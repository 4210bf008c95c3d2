/*
 * Callback through which a picked theme is applied by its implementer.
 */
package com.ralnelor.totalk.setting;

import com.ralnelor.totalk.contact2.ContactSettings;

public interface ThemeListener {
    void selectTheme(ContactSettings theme);
}
