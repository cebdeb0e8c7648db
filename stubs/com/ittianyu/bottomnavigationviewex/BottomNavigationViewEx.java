// Stand-in for com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx (BottomNavigationViewEx
// library): Material's BottomNavigationView with switches for label scaling, shifting and labels,
// done through Material's public label visibility modes and text appearances, and access to the
// item views.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With the animation off, the selected item's label has the same text appearance as the
     * others, so selecting an item no longer scales its label.
     */
    public void enableAnimation(boolean enable) {
        setItemTextAppearanceInactive(R.style.TextAppearance_MaterialComponents_Caption);
        setItemTextAppearanceActive(enable ? R.style.TextAppearance_MaterialComponents_Body2
                : R.style.TextAppearance_MaterialComponents_Caption);
    }

    /** Whether the selected item's icon and label move sideways when the menu shifts. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /**
     * Shifting widens the selected item and shows only its label; without it every item has the
     * same width and its label.
     */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /** Hidden labels leave each item's icon centred on its own. */
    public void setTextVisibility(boolean visibility) {
        setLabelVisibilityMode(visibility ? LabelVisibilityMode.LABEL_VISIBILITY_LABELED
                : LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        BottomNavigationMenuView menuView = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                menuView = (BottomNavigationMenuView) getChildAt(i);
            }
        }
        return (BottomNavigationItemView) menuView.getChildAt(position);
    }
}
