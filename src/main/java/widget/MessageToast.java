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
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
