// Stand-in for com.android.setupwizardlib.GlifLayout (AOSP setup-wizard-lib), which no registry
// here serves: the setup-wizard page layout, here a vertical LinearLayout that holds the children
// its layout XML gives it (FinalizeActivity's content).
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GlifLayout extends LinearLayout {

    public GlifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
