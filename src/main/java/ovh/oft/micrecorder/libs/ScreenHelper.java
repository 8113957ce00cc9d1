/*
 * Counts how many columns widthPixelDp wide fit across the screen in dp, with a minimum of one;
 * for example, 360 dp with 100 gives 3.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenHelper {

    public int getColumnCount(Context context, int widthPixelDp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int n = (int) (dm.widthPixels / dm.density / widthPixelDp);
        if (n == 0) {
            n = 1;
        }

        return n;
    }

}
