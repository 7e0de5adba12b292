/*
 * List header item that turns one of three fixed permission-group codes into a localized heading,
 * passing true and the code to ListViewObject.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;

import com.huawei.permissionmanager.R;

class TagObj extends ListViewObject {
    int mTypeCode;
    public TagObj(String tagText, int permissionTypeCode) {
        super(true, permissionTypeCode);
        mTypeCode = permissionTypeCode;
    }

    @Override
    public String getTagText(Context context){
         // Codes other than the three below give an empty heading.
         String rst = "";
         if(mTypeCode == 20120928){
             rst = context.getString(R.string.PrivatePermissionType);
         }else if (mTypeCode == 20120927) {
             rst = context.getString(R.string.SecurityPermissionType);
         }else if (mTypeCode == 20121129) {
             rst = context.getString(R.string.ManagementPermissionType);
         }
         return rst;
    }
}
