package com.telmetec.CameraControls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;

/**
 * What the device does around the plug-in, for the example and the tests: the Unity player's
 * activity, the camera and album apps that answer CameraPicker, and the media store.
 */
class Device
{
  static final byte[] PHOTO = "camera photo bytes".getBytes();

  /** Makes a plain activity the Unity player's and registers the media store. */
  static Activity startUnity()
  {
    // Robolectric's clock is set to the real time before anything reads it.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    // These statics outlive each test, so they are reset here; otherwise lastMessage or the
    // provider fields could show an earlier test's results.
    UnityPlayer.messages.clear();
    MediaStoreProvider.inserted = null;
    MediaStoreProvider.saved = null;
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // Registered under MediaStore.AUTHORITY, so the picker's media store queries and inserts reach
    // MediaStoreProvider.
    Robolectric.setupContentProvider(MediaStoreProvider.class,MediaStore.AUTHORITY);
    return UnityPlayer.currentActivity;
  }

  /**
   * Starts the CameraPicker that showImagePicker asked for and answers its request as the camera or
   * album app would: on RESULT_OK the camera writes PHOTO to EXTRA_OUTPUT.
   */
  static CameraPicker answer(int resultCode,Intent data) throws IOException
  {
    // The picker is started from Unity's activity, so its start intent is taken from there; each
    // call consumes one started intent.
    Intent start = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    CameraPicker picker = Robolectric.buildActivity(CameraPicker.class,start).setup().get();
    ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
    Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Without EXTRA_OUTPUT, or on any result but RESULT_OK, no file is written, so a cancelled
    // camera leaves the image path absent.
    if(out!=null && resultCode==Activity.RESULT_OK)
    {
      Files.write(new File(out.getPath()).toPath(),PHOTO);
    }
    shadowOf(picker).receiveResult(request.intent,resultCode,data);
    return picker;
  }

  static String[] lastMessage()
  {
    // The last message only; this throws IndexOutOfBoundsException if nothing was sent since
    // startUnity.
    return UnityPlayer.messages.get(UnityPlayer.messages.size()-1);
  }

  /** The media store: album rows for queries, and each inserted image kept in one file. */
  static class MediaStoreProvider extends ContentProvider
  {
    static MatrixCursor rows;
    static ContentValues inserted;
    static File saved;

    /**
     * With no row the cursor is empty. The returned id is always 1, because query ignores the Uri.
     */
    static Uri album(String[] columns,Object... row)
    {
      rows = new MatrixCursor(columns);
      if(row.length>0)
      {
        rows.addRow(row);
      }
      return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,1);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every query gets this same cursor, whatever the Uri, projection or selection; null once rows
     * is set to null.
     */
    @Override public Cursor query(Uri u,String[] p,String s,String[] a,String o) { return rows; }
    @Override public String getType(Uri u) { return "image/png"; }
    @Override public int delete(Uri u,String s,String[] a) { return 0; }
    @Override public int update(Uri u,ContentValues v,String s,String[] a) { return 0; }

    @Override
    public Uri insert(Uri uri,ContentValues values)
    {
      inserted = values;
      // The file is only named here and gets created when openFile writes it. Every insert reuses
      // it, so the last copy wins.
      saved = new File(getContext().getCacheDir(),"album.png");
      return ContentUris.withAppendedId(uri,2);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException
    {
      // Whatever the Uri, this opens saved.
      return ParcelFileDescriptor.open(saved,ParcelFileDescriptor.parseMode(mode));
    }
  }
}
