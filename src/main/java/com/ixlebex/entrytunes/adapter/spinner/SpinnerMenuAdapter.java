/*
 * Builds the rows of a menu spinner from an array of labels. The first row opens the profile
 * screen and every other row starts a logout. getView and getDropDownView both delegate to
 * getCustomView, so the closed spinner and its dropdown share one row layout and one click
 * handler. Logout asks for confirmation, then stops playback, logs the user out, finishes the
 * hosting MainActivity and opens LoginActivity. It is refused with a popup while DownloadHelper
 * reports a running download. The context must be a MainActivity, because both the logout path and
 * the popup path cast it.
 */
package com.ixlebex.entrytunes.adapter.spinner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.LoginActivity;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.ProfileActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.utilities.download.DownloadHelper;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

public class SpinnerMenuAdapter extends ArrayAdapter<String> {
    /**
     * Used to inflate rows and to start activities, and cast to MainActivity on the logout path.
     */
    Context activity;
    /**
     * The same array is passed to the superclass, and getCount and the row labels read it
     * directly.
     */
    String[] datas;

    public SpinnerMenuAdapter(Context context, int textViewResourceId,
                              String[] objects) {
        super(context, textViewResourceId, objects);
        this.activity = context;
        this.datas = objects;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return datas.length;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, sets the row's label from
     * datas, and attaches a click listener to the root layout that branches on the captured
     * position.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(  Context.LAYOUT_INFLATER_SERVICE );
        View row = inflater.inflate(R.layout.custom_menu_spinner, parent, false);
        RobotoTextView name = (RobotoTextView) row.findViewById(R.id.name);
        name.setText(datas[position]);
        // Only the first row keeps the edit_profile label visible; position 1 and every later row
        // hide it.
        if(position > 0) {
            RobotoTextView editProfile = (RobotoTextView) row.findViewById(R.id.edit_profile);
            editProfile.setVisibility(View.GONE);
        }

        LinearLayout root = (LinearLayout) row.findViewById(R.id.root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(position == 0) {
                    activity.startActivity(new Intent(activity, ProfileActivity.class));
                } else {
                    // While a download is running, logout is blocked and the popup below is shown
                    // instead of the confirmation dialog.
                    if (!DownloadHelper.instance().isDownloading()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Warning")
                                .setMessage("Do you really want to logout?\nAll data will be deleted.")
                                .setIcon(0)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Playback is stopped before the user model logs out, and
                                        // MainActivity is finished before LoginActivity is
                                        // started.
                                        PlayerManager.getInstance().forceStop();
                                        UserModel userModel = new UserModel();
                                        userModel.logout(activity);
                                        ((MainActivity) activity).finish();
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    } else {
                        try {
                            ((MainActivity)activity).runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertPopup.show((MainActivity) activity, "Can not logout now", "Please wait until download finished");
                                }
                            });
                        } catch (Exception ex) {
                            // A failed cast or popup error is only printed, and the click then has
                            // no effect.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        return row;
    }
}
