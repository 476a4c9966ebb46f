/*
 * A TextView whose font comes from FontCache; its three constructors only forward to TextView's.
 */
package com.cyvotro.adelaide_zoo.custom_text_view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * tf is never read, so a bold or italic face passed in is replaced too.
     */
    @Override
    public void setTypeface(final Typeface tf)
    {
    	//always use the custom font, whatever typeface is requested
        super.setTypeface(FontCache.getFont(getContext(),"fonts/Essays1743.ttf"));
    }
}
