/*
 * A switch preference whose title may wrap onto several lines instead of being cut to one.
 */
package garvino.dailypic;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLineSwitchPreference extends SwitchPreference {

    public TwoLineSwitchPreference(Context context) {
        super(context);
    }

    public TwoLineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // findViewById returns null when the bound layout has no standard title view.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
