/*
 * Checkbox preference whose title can wrap onto several lines instead of being kept to one.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defstyle, int defstyleres) {
        super(context, attrs, defstyle, defstyleres);
    }

    @Override 
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the base binding has filled the row; if the layout has no view with the
        // standard title id, the row keeps its default single-line title.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
