package app.audio.util.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the app. An error toast is shown for as long as a long one.
 */
public class ToastUtils {
    public static final int STYLE_DEFAULT = 0;
    public static final int TYPE_ERROR = 1;

    public static Toast makeText(Context context, CharSequence text, int type, int duration) {
        boolean isLong = type == TYPE_ERROR || duration == Toast.LENGTH_LONG;
        return Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
