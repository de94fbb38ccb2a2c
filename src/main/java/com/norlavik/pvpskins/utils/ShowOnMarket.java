package com.norlavik.pvpskins.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

public class ShowOnMarket {

    public static void show(Context context, String packageName) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
            // NEW_TASK lets a Context that is not an activity start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

            Toast toast = Toast.makeText(context, "Couldn't launch the Google Play market", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.show();
        }
    }

}
