/*
 * A ListView subclass with only the three standard constructors; the two- and three-argument ones
 * let layouts inflate it from XML.
 */
package com.dorvira.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FastSearchListView extends ListView {

	public FastSearchListView(Context context) {
		super(context);
	}

	public FastSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
