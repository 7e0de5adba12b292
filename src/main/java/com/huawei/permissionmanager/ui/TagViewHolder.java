/*
 * Holds a header row's view and its type-name TextView, so the lookup by id runs once when the
 * holder is built.
 */
package com.huawei.permissionmanager.ui;

import android.view.View;
import android.widget.TextView;

import com.huawei.permissionmanager.R;

class TagViewHolder {
    TextView tvPermissionTypeName;
    View mView;

    public TagViewHolder(View view) {
        tvPermissionTypeName = (TextView) view.findViewById(R.id.tvPermissionTypeName);
        mView = view;
    }
}
