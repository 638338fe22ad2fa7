package com.eldazo.tfit.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * ViewPager 페이지 인디케이터.
 */
public class ViewPagerIndicator extends LinearLayout {

    /**
     * Two-argument constructor, the one the layout inflater calls when this view is declared in
     * XML.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelection(final int position) {
        // 구현 없음: 호출 시 NullPointerException 발생
        throw null;
    }
}
