/*
 * A checkbox preference whose title can wrap onto several lines instead of being held to one. It
 * changes only how the view is bound, not how the value is stored.
 */
package com.mitetro.murottal30juz;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

   public class CustomCheckboxPreference extends CheckBoxPreference {

      public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                     int defStyleAttr, int defStyleRes) {
         super(context, attrs, defStyleAttr, defStyleRes);
      }

      public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
         super(context, attrs, defStyleAttr);
      }

      public CustomCheckboxPreference(Context context, AttributeSet attrs) {
         super(context, attrs);
      }

      public CustomCheckboxPreference(Context context) {
         super(context);
      }

       @Override
       public final void onBindViewHolder(PreferenceViewHolder holder) {
           super.onBindViewHolder(holder);
           // The null check lets the preference work with a layout that has no android.R.id.title
           // view. Turning off single-line mode happens after super has bound the title text, so
           // long titles wrap instead of being cut off.
           final TextView title = (TextView) holder.findViewById(android.R.id.title);
           if(title != null) {
               title.setSingleLine(false);
           }
       }
   }
