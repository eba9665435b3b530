/*
 * Fragment base that caches a LayoutInflater in onCreate and offers view lookup and toast helpers.
 * Subclasses assign the protected view and implement fillContent.
 */
package com.telravel.mall.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
    protected View view;
    protected LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(getActivity());
    }

    public View findViewById(int id) {
        // Returns null until a subclass has set view.
        return view == null ? null : view.findViewById(id);
    }

    public void showToastMsg(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public abstract void fillContent();
}
