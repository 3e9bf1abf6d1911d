package widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog holding a spinner; a theme of 0 or less takes the default dialog theme. */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, int theme) {
        super(context, Math.max(theme, 0));
        setContentView(new ProgressBar(context));
    }
}
