/*
 * Marks a list entry as a tag or not and turns its string resource code into text; the no-argument
 * constructor gives a non-tag with code 0.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;

class ListViewObject {
    private boolean mIsTagObject;
    private int mTagTextCode;

    public ListViewObject() {
        mIsTagObject = false;
        mTagTextCode = 0;
    }

    public ListViewObject(boolean isTagObject, int tagTextCode) {
        mIsTagObject = isTagObject;
        mTagTextCode = tagTextCode;
    }

    public String getTagText(Context context) {
        return context.getString(mTagTextCode);
    }
}
