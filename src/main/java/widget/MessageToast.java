package widget;

import android.content.Context;
import android.widget.Toast;

/** A text toast, built from a string resource or from a text. */
public class MessageToast extends Toast {
    public MessageToast(Context context) {
        super(context);
    }

    public static MessageToast makeText(Context context, int resId, int duration) {
        return create(context, context.getString(resId), duration);
    }

    public static MessageToast create(Context context, CharSequence text, int duration) {
        MessageToast toast = new MessageToast(context);
        // Before Android 11 a text toast needs the platform's toast view; from 11 on it has none.
        toast.setView(Toast.makeText(context, text, duration).getView());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
