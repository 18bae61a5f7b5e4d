/*
 * A KeyboardView subclass that only passes on the two-argument constructor used when a layout XML
 * inflates it.
 */
package com.jalvetor.framework.module.vkeyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class CustomKeyboardView extends KeyboardView {

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
