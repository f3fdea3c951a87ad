/*
 * Makes a real file through the fake recorder, stops the recording and opens the playback dialog.
 * It then checks the intents and MediaStore rows that the dialog's buttons produce. rowId finds a
 * file's MediaStore row by its path, so a deletion can be checked both on disk and in the index.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The playback dialog and the delete dialog.
 */
public class PlaybackTest extends TimelapseTestBase {

    /**
     * The file of the last recording, set by recordAndOpenPlayback.
     */
    private File recorded;

    // Record one video and open the playback dialog
    private void recordAndOpenPlayback() throws Exception {
        launch();
        fastFrames();
        record();
        recorded = new File(recorder().getOutputPath());
        // The recording is stopped before the dialog opens, because only a stopped recording is
        // indexed in MediaStore.
        tap(R.id.button_start);
        tap(R.id.button_play);
    }

    private long rowId(File file) {
        Cursor rows = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null);
        // -1 marks a path with no row.
        long id = rows.moveToFirst() ? rows.getLong(0) : -1;
        rows.close();
        return id;
    }

    @Test
    public void playLatestOpensItsContentUri() throws Exception {
        recordAndOpenPlayback();
        long id = rowId(recorded);
        assertTrue(id > 0);
        click(R.id.latestButton);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The view intent targets the content URI of that row, whose last path segment is the row
        // id.
        assertEquals(String.valueOf(id), play.getData().getLastPathSegment());
    }

    @Test
    public void playLatestOfEmptyFolderSaysSo() {
        launch();
        tap(R.id.button_play);
        // The text beside the button acts like the button. With nothing recorded it only shows the
        // empty-folder toast.
        click(R.id.latestText);
        assertEquals("Воспр. последнюю запись интервального видео.\nПапка пуста!", toast());
    }

    @Test
    public void deleteLatestRemovesFileAndRow() throws Exception {
        recordAndOpenPlayback();
        click(R.id.deleteButton);
        ok();
        assertFalse(recorded.exists());
        // Both the file and its MediaStore row must be gone.
        assertEquals(-1, rowId(recorded));
        assertEquals("Удалено", toast());
    }

    @Test
    public void pickedVideoPlays() throws Exception {
        launch();
        tap(R.id.button_play);
        click(R.id.galleryButton);
        // The gallery button asks for a result, which is delivered by hand below with a made-up
        // content URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The picked URI is played unchanged.
        assertEquals(video, play.getData());
    }

    @Test
    public void deleteAllEmptiesFolder() throws Exception {
        recordAndOpenPlayback();
        click(R.id.deleteAllButton);
        // The neutral button leads to a confirm dialog before every video is deleted, and ok there
        // deletes them.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Уверены, что хотите удалить все интервальные видео? Это действие нельзя отменить.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        // The folder holds no files afterward.
        assertEquals(0, folder().listFiles().length);
        assertEquals(-1, rowId(recorded));
        assertEquals("Удалены все интервальные видео", toast());
    }

    @Test
    public void pickedVideoIsDeleted() throws Exception {
        recordAndOpenPlayback();
        click(R.id.deleteAllButton);
        // Confirming the delete-all dialog with ok instead starts a picker for a single video,
        // with request code 2.
        ok();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        Uri video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rowId(recorded));
        // Returning the row's content URI deletes that row and its file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(-1, rowId(recorded));
        assertFalse(recorded.exists());
        assertEquals("1 file deleted", toast());
    }
}
