/*
 * EditText subclass that only hands its context and XML attributes to the parent constructor.
 */
package quatezo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextSelectable extends EditText {
    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
