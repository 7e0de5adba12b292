/*
 * Holds one inflated row view so it can be fetched later through getView.
 */
package com.huawei.permissionmanager.ui;

import android.view.View;

class ListViewHolder {
    View mView;

    public ListViewHolder(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
