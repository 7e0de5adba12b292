/*
 * Popup menu of strings shown in a list. The constructor inflates the popup layout and attaches a
 * MenuAdapter over the given list. It wires three ways to close: a tap on the outer layout, a tap
 * on an item after forwarding its position to the optional listener, and a Menu key press. A
 * Handler runs the open slide animation on message 0, or clears the dismissing flag and dismisses
 * on message 1. In car mode only the first item of a four-item menu is enabled and black; every
 * other item is grey and cannot be clicked. Each dismiss call does nothing while popupWindow is
 * null.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.permissionmanager.R;

import java.util.List;

public class VAPopupMenu {
    private Context mContext;
    private List<String> mMenuItems;
    private PopupWindow popupWindow;
    private View mContentView = null;
    private ListView mMenuList;
    /**
     * Only cleared back to false, when the close message is handled.
     */
    private boolean mIsDismissing = false;
    private boolean isCarMode;
    private MenuItemOnclickListener mMenuItemOnclickListener;
    private MenuAdapter mMenuAdapter;

    private static final int MSGSTARTOPENANIMATION = 0;
    private static final int MSGSTARTCLOSEANIMATION = 1;
    /**
     * A Handler made with no Looper argument binds to the Looper of the thread building this
     * object, so its messages run on that thread.
     */
    private Handler mMsgReceiver = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGSTARTOPENANIMATION :
                    startMenuOpenAnimation();
                    break;
                case MSGSTARTCLOSEANIMATION :
                    mIsDismissing = false;
                    if (null != popupWindow) {
                        popupWindow.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public interface MenuItemOnclickListener {
        void onClick(int position);
    }

    public VAPopupMenu(Context context, List<String> listPopupMenu , boolean carMode) {
        mContext = context;
        mMenuItems = listPopupMenu;
        isCarMode = carMode;
        initMenuList();
    }

    private void initMenuList() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.popup_menu, null);
        View layout = mContentView.findViewById(R.id.pop_layout);
        // A tap on the surrounding layout outside the list closes the menu.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mMenuList = (ListView) mContentView.findViewById(R.id.menuList);
        mMenuAdapter = new MenuAdapter(mContext, mMenuItems);
        mMenuList.setAdapter(mMenuAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The callback runs before dismiss; with no listener set, a tap only closes the
                // menu.
                if (null != mMenuItemOnclickListener) {
                    mMenuItemOnclickListener.onClick(position);
                }
                dismiss();
            }
        });
        // The list has to be focusable in touch mode to get key events at all.
        mMenuList.setFocusableInTouchMode(true);
        mMenuList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of the Menu key, while the popup shows, is consumed and
                // closes it; other keys return false and keep their usual handling.
                if((keyCode == KeyEvent.KEYCODE_MENU) && (popupWindow.isShowing())
                   && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dismiss();
                    return true;
                }else{
                    return false;
                }
            }
       });
    }

    public void dismiss() {
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    private void startMenuOpenAnimation() {
        mMenuList.clearAnimation();
        // Starts the list one pixel above its own height and slides it to 0 over 200 ms; a
        // 300-pixel list moves from -301 to 0. Before layout getHeight is 0, so the offset is just
        // -1.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
                -(mMenuList.getHeight() + 1), 0);
        translateAnimation.setDuration(200);
        mMenuList.startAnimation(translateAnimation);
    }

    public void setMenuItemOnclickListener(MenuItemOnclickListener menuItemOnclickListener) {
        this.mMenuItemOnclickListener = menuItemOnclickListener;
    }

    class MenuAdapter extends BaseAdapter {
        private List<String> list;
        private Context context;

        public MenuAdapter(Context menuContext, List<String> menuItems) {
            this.context = menuContext;
            this.list = menuItems;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is given. Every branch below sets
                // the text color, so a reused row never keeps an earlier color.
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_menu_item, null);
            }
            final TextView menuItem = (TextView) convertView.findViewById(R.id.menu_item);
            menuItem.setText(list.get(position));
            // in car mode only the first item of a four-item menu is usable
            if(isCarMode){
                // In car mode with four items, position 0 is black and positions 1 to 3 are grey;
                // with any other count, every item is grey.
                if(list.size() == 4 && position == 0){
                    menuItem.setTextColor(Color.BLACK);
                }else{
                    menuItem.setTextColor(Color.GRAY);
                }
            }else{
                menuItem.setTextColor(Color.BLACK);
            }

            final int listviewObjListSize = list.size();
            // The last row's background resource is set to 0, which removes its background.
            if (position + 1 == listviewObjListSize) {
                convertView.setBackgroundResource(0);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Uses the same rule as the colors in getView, so grey items are also disabled and do
            // not reach the item click listener.
            if (!isCarMode || (list.size() == 4 && position == 0)){
                    return true;
            } else {
                return false;
            }
        }
    }
}
