/*
 * Builds the public page URL for the given page name and opens it through StoreUtil.startActivity.
 * It uses the fb scheme form when the Facebook app package is found, and the plain https URL
 * otherwise.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens a Facebook page in the Facebook app when it is installed, else in the browser. */
public class FacebookUtil {

    public static void openFacebookPage(Context context, String page) {
        String url = "https://www.facebook.com/" + page;
        Intent intent;
        try {
            // Used only as an installed check: NameNotFoundException means the app is absent and
            // sends control to the browser branch.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            // The web URL is carried inside the fb uri, so the app opens the same page.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        StoreUtil.startActivity(context, intent);
    }
}
