/*
 * Turns a notification switch into a call on the system notification service and a database
 * record. Each toggle enables or disables notifications for the package through a reflective call,
 * logs the change, and stores operation 2 for permission type 4096 under the uid. That
 * permission's toast appears only when the switch is turned off. A static helper makes the same
 * service call for callers that have no switch.
 */
package com.huawei.permissionmanager.ui;

import android.app.INotificationManager;
import android.content.Context;
import android.os.ServiceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.huawei.permissionmanager.db.DBHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class NotificationSwitchClickListener implements CompoundButton.OnCheckedChangeListener {
    private String mPkgName;
    private Context mContext;
    private Switch mSwitch;
    private int mUid;
    
    public NotificationSwitchClickListener(Context context,int uid , String pkgName, Switch switchBtn) {
        mContext = context;
        mPkgName = pkgName;
        mSwitch = switchBtn;
        mUid = uid;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The service binder is looked up again on every change rather than kept.
        INotificationManager nm = INotificationManager.Stub.asInterface(
                ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        setNotificationsEnabledForPackage(nm, mPkgName, isChecked);
        Log.d("NotificationSwitchClickListener", "setNotificationsEnabledForPackage() pkgName = " +mPkgName+ " isChecked ="+isChecked);
        // The same operation value 2 is written whether the switch was turned on or off.
        DBHelper.getInstance(mContext).setAppOperation(mUid, mPkgName, 4096, 2);
        if(!isChecked)
        {
            showToast();
        }
    }
  
    public static void setNotificationEnabled(String pkgName, Boolean isEnable)
    {
        INotificationManager nm = INotificationManager.Stub.asInterface(
                ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        setNotificationsEnabledForPackage(nm, pkgName, isEnable);
    }
    
    // Invoked reflectively because the method is not part of the public interface
    private static void setNotificationsEnabledForPackage(INotificationManager manager, String pkgName, Boolean enabled)
    {
        try
        {
            // The lookup asks for the primitive boolean signature, so invoke unboxes the Boolean
            // argument.
            Method m = manager.getClass().getMethod("setNotificationsEnabledForPackage", String.class, boolean.class);
            m.invoke(manager, pkgName, enabled);
        }
        catch(NoSuchMethodException ex)
        {
            // Each reflection failure is only printed and the caller carries on, so the database
            // write in onCheckedChanged still happens.
            ex.printStackTrace();
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch(IllegalAccessException ex)
        {
            ex.printStackTrace();
        }
        catch(InvocationTargetException ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void showToast(){
        PermissionTableManager manager =PermissionTableManager.getInstance(mContext);
        // The toast text comes from the permission object registered for type 4096.
        Permission perObj = manager.getPermissionObjectByPermissionType(4096);
        String msg = perObj.getPermissionToastString();
        Log.d("NotificationSwitchClickListener", "msg = " +msg);
        Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
    }
    
}
