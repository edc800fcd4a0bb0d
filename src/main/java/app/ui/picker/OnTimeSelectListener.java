/*
 * A callback that receives a selected date and a view.
 */
package app.ui.picker;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
