// Stand-in for the Facebook SDK's share dialog: records the content shown and starts nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private static volatile SharePhotoContent lastShown;

    public ShareDialog(Activity activity) {
    }

    /** Photo content is the only kind this stand-in shows. */
    public static boolean canShow(Class<?> contentType) {
        return SharePhotoContent.class.isAssignableFrom(contentType);
    }

    public void show(SharePhotoContent content) {
        lastShown = content;
        Log.i("ShareDialog", "Shared " + content.getPhotos().size() + " photo(s)");
    }

    /** Returns the content shown last (null for none) and forgets it. */
    public static SharePhotoContent takeLastShownForTest() {
        SharePhotoContent content = lastShown;
        lastShown = null;
        return content;
    }
}
