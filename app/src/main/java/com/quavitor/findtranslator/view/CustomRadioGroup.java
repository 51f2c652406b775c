/*
 * Gives a LinearLayout radio-group behaviour. When a child is added, the hierarchy listener
 * attaches buttonListener to it. When a button turns checked, setCheckedId unchecks the previous
 * button found by its id, stores the new id and tells the group's listener. checkedId is the only
 * selection state.
 */
package com.quavitor.findtranslator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 单选组：直接子 View 中的 RadioButton，选中一个时取消其他的选中
 */
public class CustomRadioGroup extends LinearLayout {
    /**
     * Buttons need distinct ids, because the previous button is found again by id; an id of -1
     * would read as nothing checked.
     */
    private int checkedId = -1;
    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Only the inflation constructor exists; code that builds the view passes an AttributeSet,
     * which may be null.
     */
    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Installed in the constructor, so children inflated from XML, which are added after
        // construction, are attached too.
        setOnHierarchyChangeListener(hierarchyChangeListener);
    }

    /** 选中的 RadioButton 的 id，没有选中时为 -1 */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /** 给新加入的 RadioButton 挂上监听 */
    private void attach(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            button.setOnCheckedChangeListener(buttonListener);
            // A child added already checked becomes the checked one and unchecks any earlier
            // button.
            if (button.isChecked()) {
                setCheckedId(button.getId());
            }
        }
    }

    private void setCheckedId(int id) {
        // Unchecking the previous button fires its listener with isChecked false, which
        // buttonListener ignores, so this does not recurse.
        if (checkedId != -1 && checkedId != id) {
            View previous = findViewById(checkedId);
            if (previous instanceof RadioButton) {
                ((RadioButton) previous).setChecked(false);
            }
        }
        // The group listener hears every change, including one made by attach while the layout is
        // still being inflated.
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The id check drops repeat reports from the button that is already current.
            if (isChecked && buttonView.getId() != checkedId) {
                setCheckedId(buttonView.getId());
            }
        }
    };

    private final OnHierarchyChangeListener hierarchyChangeListener = new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            attach(child);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CustomRadioGroup group, int checkedId);
    }
}
