/*
 * Checks CameraPicker's results as Unity would see them: the message sent through UnityPlayer
 * after the camera or album answers, the isImagePicked flag, the chooser intents from the two
 * email calls, and the copy into the media store. Before each test, startUnity resets the recorded
 * messages and the provider's fields, then sets the image path and the callback name "Handler", so
 * every test starts from the same state. pick chains the three steps of one picker round. album
 * loads the single cursor row that the album query will get back.
 */
package com.telmetec.CameraControls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraPickerTest
{
  private static final String[] DATA = {MediaStore.MediaColumns.DATA};
  private static final String[] ABORTED = {"Handler","ImageAborted",""};

  private Activity unity;
  private File image;

  @Before
  public void startUnity()
  {
    // This must run first: it creates the activity whose cache directory holds the image path, and
    // it clears earlier messages so that lastMessage sees only this test's messages.
    unity = Device.startUnity();
    image = new File(unity.getCacheDir(),"photo.png");
    CameraPicker.setImagePath(image.getPath());
    CameraPicker.setObjectCallbackName("Handler");
  }

  private static CameraPicker pick(int mode,int resultCode,Intent data) throws IOException
  {
    CameraPicker.setCaptureMode(mode);
    CameraPicker.showImagePicker();
    return Device.answer(resultCode,data);
  }

  private static Intent album(String[] columns,Object... row)
  {
    return new Intent().setData(Device.MediaStoreProvider.album(columns,row));
  }

  @Test
  public void cameraSendsImageReadyWithThePathAndFinishes() throws IOException
  {
    CameraPicker picker = pick(1,Activity.RESULT_OK,null);
    assertArrayEquals(new String[]{"Handler","ImageReady",image.getPath()},Device.lastMessage());
    assertTrue(picker.isFinishing());
  }

  @Test
  public void cancelWithoutCallbackNameSendsImageAbortedToEmptyName() throws IOException
  {
    CameraPicker.setObjectCallbackName(null);
    assertTrue(pick(1,Activity.RESULT_CANCELED,null).isFinishing());
    assertArrayEquals(new String[]{"","ImageAborted",""},Device.lastMessage());
  }

  @Test
  public void albumSendsTheRowsPathAndAFileUriAsAPlainPath() throws IOException
  {
    pick(0,Activity.RESULT_OK,album(DATA,"/sdcard/DCIM/a.jpg"));
    assertArrayEquals(new String[]{"Handler","ImageReady","/sdcard/DCIM/a.jpg"},Device.lastMessage());
    pick(0,Activity.RESULT_OK,album(DATA,"file:///sdcard/DCIM/b%20c.jpg"));
    assertArrayEquals(new String[]{"Handler","ImageReady","/sdcard/DCIM/b c.jpg"},Device.lastMessage());
  }

  @Test
  public void albumWithoutAPathSendsImageAborted() throws IOException
  {
    // This test covers four ways the row gives no path: no DATA column, no row at all, a null
    // value, and no cursor. Each case should still finish the picker and send ABORTED.
    assertTrue(pick(0,Activity.RESULT_OK,album(new String[]{"_id"},1)).isFinishing());
    assertArrayEquals(ABORTED,Device.lastMessage());
    assertTrue(pick(0,Activity.RESULT_OK,album(DATA)).isFinishing());
    assertArrayEquals(ABORTED,Device.lastMessage());
    assertTrue(pick(0,Activity.RESULT_OK,album(DATA,(Object)null)).isFinishing());
    assertArrayEquals(ABORTED,Device.lastMessage());
    // The Intent is built before rows is nulled because album() itself replaces rows with a new
    // cursor.
    Intent noCursor = album(DATA);
    Device.MediaStoreProvider.rows = null;
    assertTrue(pick(0,Activity.RESULT_OK,noCursor).isFinishing());
    assertArrayEquals(ABORTED,Device.lastMessage());
  }

  @Test
  public void isImagePickedIsOneAfterAPickAndZeroAfterTheAbortThatFollows() throws IOException
  {
    pick(1,Activity.RESULT_OK,null);
    assertEquals(1,CameraPicker.isImagePicked());
    // album(DATA) has no row, so this pick aborts and the flag drops from 1 back to 0.
    pick(0,Activity.RESULT_OK,album(DATA));
    assertEquals(0,CameraPicker.isImagePicked());
  }

  private Intent sentEmail(String type)
  {
    Intent chooser = shadowOf(unity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND,email.getAction());
    assertEquals(type,email.getType());
    // Both email calls pass HTML, and the text extra is expected with its tags gone: "<b>Look</b>
    // here" reads back as "Look here".
    assertEquals("Look here",email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    return email;
  }

  @Test
  public void sendImageEmailAttachesTheImage()
  {
    CameraPicker.sendImageEmail("My picture","<b>Look</b> here");
    Intent email = sentEmail("image/png");
    assertEquals("My picture",email.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(Uri.fromFile(image),email.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void sendContactEmailAddressesUs()
  {
    CameraPicker.sendContactEmail("us@example.com","<i>Look</i> here");
    Intent email = sentEmail("text/html");
    assertArrayEquals(new String[]{"us@example.com"},email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("direct contact"));
  }

  @Test
  public void saveImageToAlbumCopiesTheImageUnderTheManifestTitleOrTheDefault() throws IOException
  {
    Files.write(image.toPath(),Device.PHOTO);
    // With the executor replaced, the background copy runs inside saveImageToAlbum itself, so the
    // dialog can be found still showing and its dismissal checked after the looper idles.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    CameraPicker.saveImageToAlbum();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertEquals("Camera image",Device.MediaStoreProvider.inserted.getAsString(MediaStore.Images.Media.TITLE));
    assertArrayEquals(Device.PHOTO,Files.readAllBytes(Device.MediaStoreProvider.saved.toPath()));
    // Clearing the package's metadata changes the title used by the next save: the test expects
    // "Funny image" instead of "Camera image".
    shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).applicationInfo.metaData = null;
    CameraPicker.saveImageToAlbum();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Funny image",Device.MediaStoreProvider.inserted.getAsString(MediaStore.Images.Media.TITLE));
  }

  @Test
  public void saveImageToAlbumWithoutTheImageLogsAndCopiesNothing()
  {
    // The image file was never written in this test, so the save has no source to copy.
    CameraPicker.saveImageToAlbum();
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(Device.MediaStoreProvider.saved.exists());
    assertTrue(ShadowLog.getLogsForTag(CameraPicker.class.getName()).stream().anyMatch(l -> l.type==Log.ERROR));
  }
}
