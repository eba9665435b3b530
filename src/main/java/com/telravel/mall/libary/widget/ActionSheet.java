/*
 * Shows a menu anchored to the bottom of the screen as a fragment added over the activity's
 * content view. The Builder fills private fields on one new sheet, and show() adds it in a
 * transaction. onCreateView builds the views in code: a dimmed full-screen frame holding a
 * vertical panel with one button per other title, followed by the cancel button. Each button
 * carries its index in its tag. Dismissal runs at most once per sheet; it removes the fragment and
 * then notifies the listener.
 */
package com.telravel.mall.libary.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 底部弹出的选项菜单
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    /**
     * For a tap on an other button, onOtherButtonClick fires before onDismiss. onDismiss reports
     * isCancel true for the cancel button and for a tap outside.
     */
    public interface ActionSheetListener {
        void onOtherButtonClick(ActionSheet actionSheet, int index);

        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }

    private String cancelTitle;
    private String[] otherTitles;
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    private FragmentManager fragmentManager;
    /**
     * Guards dismiss, so a second tap or an outside tap after the first one does nothing.
     */
    private boolean dismissed;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        // Translucent black scrim behind the panel.
        root.setBackgroundColor(0x88000000);
        // Taps that no button consumes reach this listener, and they cancel only when
        // cancelableOnTouchOutside was set.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    dismiss(true);
                }
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // otherTitles must be set through the Builder before the view is created, because the loop
        // reads its length.
        for (int i = 0; i < otherTitles.length; i++) {
            panel.addView(createButton(otherTitles[i], i));
        }
        // The cancel button takes index -1. That negative index is what marks it as cancel in
        // onClick and createButton.
        panel.addView(createButton(cancelTitle, -1));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button createButton(String title, int index) {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setTextColor(index < 0 ? Color.RED : Color.BLACK);
        button.setTag(index);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (index >= 0 && listener != null) {
            listener.onOtherButtonClick(this, index);
        }
        // Example: the second other button has index 1, so the listener gets 1 and then onDismiss
        // with isCancel false. The cancel button has index -1, skips the click callback, and
        // dismisses with isCancel true.
        dismiss(index < 0);
    }

    public void show() {
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // sheet may then be missing after a restore.
        fragmentManager.beginTransaction().add(android.R.id.content, this).commitAllowingStateLoss();
    }

    private void dismiss(boolean isCancel) {
        if (dismissed) {
            return;
        }
        // Set before the remove transaction, so a repeat call that arrives while removal is
        // pending returns early.
        dismissed = true;
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    public static class Builder {
        /**
         * Each Builder owns exactly one sheet and fills its fields directly. show() adds that same
         * instance.
         */
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            // show and dismiss both use this manager.
            sheet.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            sheet.show();
            return sheet;
        }
    }
}
