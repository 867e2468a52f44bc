/*
 * Dialog button handler that either opens a link in a viewing activity or ends the whole process,
 * depending on which constructor built it.
 */
package com.alnoro.jallator.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alnoro.jallator.FBYActivity;

class InAppMsgDialogInterface implements DialogInterface.OnClickListener
{
    private String url = null;
    private boolean isBlock = false;

    public InAppMsgDialogInterface(String url_in)
    {
        url = url_in;
    }

    public InAppMsgDialogInterface(boolean isBlock_in)
    {
        isBlock = isBlock_in;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            if (url != null)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try
                {
                    // The link is launched from the last known activity, and is skipped with no
                    // error when there is none or the launch fails.
                    if(FBYActivity.getLastPossibleActivity()!=null)
                    {
                        FBYActivity.getLastPossibleActivity().startActivity(i);
                    }
                } catch (Exception e)
                {
                }
            }
            // Only the boolean constructor can set this, so a handler built with a url never
            // exits.
            if (isBlock)
            {
                System.exit(0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
