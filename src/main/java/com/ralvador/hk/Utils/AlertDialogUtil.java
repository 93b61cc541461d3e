/*
 * Wraps one AlertDialog built at construction: either a tappable item list with an optional title,
 * or a message with a single OK button. show and cancel act on that instance, and both variants
 * close when the user touches outside.
 */
package com.ralvador.hk.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class AlertDialogUtil {
    private AlertDialog mAlertDialog;
    public AlertDialogUtil(Context mContext, String[] arrStr, DialogInterface.OnClickListener onClick,String title)
    {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setItems(arrStr,onClick);
        mAlertDialog = mBuilder.create();

        // The title is set only for non-empty text, so a null or empty title gives an untitled
        // list.
        if(!TextUtils.isEmpty(title))
        {
            mAlertDialog.setTitle(title);
        }

        mAlertDialog.setCanceledOnTouchOutside(true);
    }

    public AlertDialogUtil(Context mContext,String msg)
    {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);

        // The listener is empty because AlertDialog buttons dismiss the dialog themselves after
        // the click.
        mBuilder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });

        mAlertDialog = mBuilder.create();

        mAlertDialog.setMessage(msg);

        mAlertDialog.setCanceledOnTouchOutside(true);
    }

    public void show()
    {
        mAlertDialog.show();
    }

    public void cancel()
    {
        mAlertDialog.cancel();
    }
}
