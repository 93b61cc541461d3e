/*
 * Shows the select_friends_dialog layout as a full-screen focusable PopupWindow centred on a given
 * root view. The layout is inflated once in the constructor and reused. show creates the popup
 * lazily and dismiss discards it, so each show after a dismiss wraps the same view in a fresh
 * popup. The cancel button dismisses it through onClick.
 */
package com.ralvador.hk.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralvador.hk.R;

public class SelectFriendsDialog implements OnClickListener{
    private PopupWindow mPopupWindow;
    private Activity mActivity;
    private View rootView;
    private Button cancle;
    private View view;
    private LayoutInflater inflater;
    private Object data;

    public SelectFriendsDialog()
    {
    }

    public SelectFriendsDialog(Activity activity,View root_view,Object data)
    {
        this.mActivity=activity;
        this.rootView=root_view;
        this.data = data;

        inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view=inflater.inflate(R.layout.select_friends_dialog, null);
        cancle=(Button)view.findViewById(R.id.select_friends_cancle);
        cancle.setOnClickListener(this);
    }


    public void show()
    {
        // The popup is sized to the display in pixels, overriding MATCH_PARENT; a 1080 by 1920
        // screen gives a 1080 by 1920 popup.
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        int height = mActivity.getResources().getDisplayMetrics().heightPixels;

        if(mPopupWindow==null)
        {
            mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
            mPopupWindow.setWidth(width);
            mPopupWindow.setHeight(height);
        }

        mPopupWindow.showAtLocation(rootView,Gravity.CENTER,0,0);
    }

    public void dismiss()
    {
        if (mPopupWindow!=null)
        {
            mPopupWindow.dismiss();
            // Nulling the field makes the next show build a new window and makes repeated dismiss
            // calls harmless.
            mPopupWindow = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.select_friends_cancle:
                dismiss();
                break;
        }
    }
}
