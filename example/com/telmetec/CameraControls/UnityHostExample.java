/*
 * Drives the plug-in through each of its calls in the order a Unity script would use them, and
 * prints what Unity receives after each one. The callback name and image path are set once before
 * any picker runs. Each showImagePicker is followed by Device.answer, which plays the camera or
 * album app, and print reads the newest message that UnityPlayer recorded. Capture mode 1 goes to
 * the camera and 0 to the album, and the mode set last stays in force. The album save comes last
 * because it needs the executor override and a looper idle to finish.
 */
package com.telmetec.CameraControls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The example: does Unity's part, calling CameraPicker as a Unity script would, while Device answers
 * as the phone would, and prints what comes back for each call.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
  @Test
  public void run() throws Exception
  {
    Activity unity = Device.startUnity();
    File image = new File(unity.getCacheDir(),"photo.png");
    CameraPicker.setObjectCallbackName("ImageHandler");
    CameraPicker.setImagePath(image.getPath());

    CameraPicker.setCaptureMode(1);
    CameraPicker.showImagePicker();
    Device.answer(Activity.RESULT_OK,null);
    // image.length() counts the bytes Device wrote to the camera's output file, so it is nonzero
    // only if the picker passed this path as EXTRA_OUTPUT.
    print("camera",image.length()+" bytes written");

    CameraPicker.setCaptureMode(0);
    CameraPicker.showImagePicker();
    String[] data = {MediaStore.MediaColumns.DATA};
    Device.answer(Activity.RESULT_OK,new Intent().setData(Device.MediaStoreProvider.album(data,"/sdcard/DCIM/holiday.jpg")));
    print("album",null);

    // The mode is still 0 from the album call, and a cancelled answer should produce an abort
    // message.
    CameraPicker.showImagePicker();
    Device.answer(Activity.RESULT_CANCELED,null);
    print("cancel",null);

    CameraPicker.sendImageEmail("My picture","<b>Look</b> at this");
    printEmail("sendImageEmail",shadowOf(unity).getNextStartedActivity());
    CameraPicker.sendContactEmail("studio@example.com","<i>Hello</i>");
    printEmail("sendContactEmail",shadowOf(unity).getNextStartedActivity());

    // the copy runs on this thread; its dialog is dismissed once the main looper runs
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    CameraPicker.saveImageToAlbum();
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.printf("saveImageToAlbum: dialog \"%s\" showing %s, row %s%n",
      shadowOf((ProgressDialog)dialog).getMessage(),dialog.isShowing(),Device.MediaStoreProvider.inserted);
    // Running the queued main-thread work lets the task's completion step dismiss the dialog, so
    // the next printf shows the dialog gone and the size of the copied file.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.printf("saveImageToAlbum: %d bytes in the album, dialog showing %s%n",
      Files.size(Device.MediaStoreProvider.saved.toPath()),dialog.isShowing());
  }

  private static void printEmail(String call,Intent chooser)
  {
    // Each email call starts a chooser, and its EXTRA_INTENT holds the actual send intent that
    // carries the recipients, subject, stream and text.
    Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    System.out.printf("%s: chooser \"%s\" for %s %s, to %s, subject \"%s\", stream %s, text \"%s\"%n",
      call,chooser.getStringExtra(Intent.EXTRA_TITLE),i.getAction(),i.getType(),
      Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_EMAIL)),i.getStringExtra(Intent.EXTRA_SUBJECT),
      i.getParcelableExtra(Intent.EXTRA_STREAM),i.getCharSequenceExtra(Intent.EXTRA_TEXT));
  }

  private static void print(String call,String detail)
  {
    String[] m = Device.lastMessage();
    System.out.printf("%s: %s.%s(\"%s\")%s, isImagePicked %d%n",
      call,m[0],m[1],m[2],detail==null?"":", "+detail,CameraPicker.isImagePicked());
  }
}
