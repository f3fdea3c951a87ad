/*
 * Stand-in for a phone's media scanner under Robolectric: on MEDIA_SCANNER_SCAN_FILE it indexes
 * the file it is given in the media store's video table, if the file is there.
 */
package com.branezo.droidtimelapsepro.device;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

public class MediaScanner extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getData().getPath();
        if (new File(path).isFile()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);
            // Any file goes in the video table, unlike a phone's scanner, which sorts by type.
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
