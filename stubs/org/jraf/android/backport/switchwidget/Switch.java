/*
 * Stand-in for the switch backport, which no registry serves: the platform switch that it
 * backports, inflated from a layout.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
