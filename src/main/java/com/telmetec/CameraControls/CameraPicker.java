/*
 * Connects a Unity game to Android image capture, album picking, email sharing and saving to the
 * media store, through static methods called from the Unity side. The static fields hold the image
 * path, the callback object name and the capture mode, so the setters must run before
 * showImagePicker launches this activity. onCreate starts either the camera or the album picker.
 * onActivityResult then sends ImageReady with a path, or ImageAborted, to the callback object and
 * finishes. saveImageToAlbum inserts a media store entry and hands the copy of the file at
 * imagePath to a background task.
 */
package com.telmetec.CameraControls;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CameraPicker extends Activity
{
  /**
   * Request codes that let onActivityResult tell a camera result from an album pick.
   */
  private static final int TAKE_PICTURE = 1;
  private static final int PICK_IMAGE = 2;

  /**
   * Chunk size for the album copy: 1024*256 = 262144 bytes.
   */
  private static final int BUF_SIZE = 1024*256;
  
  /**
   * State shared between the static Unity entry points and each new activity instance, which reads
   * it in onCreate; set it before calling showImagePicker.
   */
  private static boolean isTakingPicture = false;
  private static boolean pictureTaken = false;
  private static String imagePath = null;
  private static String callbackObject = null;
  
  public static void setImagePath(String path)
  {
    Log.d(CameraPicker.class.getName(),String.format("saving image to %s",path));
    imagePath = path;
  }

  public static void setObjectCallbackName(String obj)
  {
    Log.d(CameraPicker.class.getName(),String.format("setting object name for notification to %s",obj));    
    callbackObject = obj;
  }
  
  public static void setCaptureMode(int mode)
  {
    Log.d(CameraPicker.class.getName(),String.format("using image stource %s",(mode!=0)?"camera":"album"));
    // Any nonzero mode selects the camera and only 0 selects the album, so 2 also means camera.
    isTakingPicture = (mode!=0);
  }
  
  public static void showImagePicker()
  {
    Log.d(CameraPicker.class.getName(),"starting image picker");
    Activity a = UnityPlayer.currentActivity;
    // Starts a new CameraPicker instance; the outcome arrives later as a Unity message, not as a
    // return value.
    a.startActivity(new Intent(a,CameraPicker.class));      
  }
  
  public static void sendImageEmail(String subject, String bodyText)
  {
    Log.d(CameraPicker.class.getName(),"sending email with attachment");
    Activity a = UnityPlayer.currentActivity;
    Intent email = new Intent(Intent.ACTION_SEND);
    email.putExtra(Intent.EXTRA_SUBJECT,subject);
    // Attaches the file at imagePath, so setImagePath must have been called first; the type is
    // declared image/png whatever the file holds.
    email.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(imagePath)));
    // The body is parsed as HTML, so markup such as <b> becomes styled text in the mail.
    email.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(bodyText));
    email.setType("image/png");
    a.startActivity(Intent.createChooser(email,"Choose email app to use to send image"));    
  }

  public static void sendContactEmail(String myAddress,String bodyText)
  {
    Log.d(CameraPicker.class.getName(),"sending direct contact email");
    Activity a = UnityPlayer.currentActivity;
    Intent email = new Intent(Intent.ACTION_SEND);
    email.putExtra(Intent.EXTRA_SUBJECT,"Princess DressUp direct contact");
    // EXTRA_EMAIL takes an array of recipients, and myAddress is the only one.
    email.putExtra(Intent.EXTRA_EMAIL,new String[]{myAddress});
    email.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(bodyText));
    email.setType("text/html");
    a.startActivity(Intent.createChooser(email,"Choose email app to use to send us a message"));
  }
  
  /**
   * Returns 1 or 0 rather than a boolean for the Unity side: 1 once ImageReady has been sent, 0
   * after ImageAborted.
   */
  public static int isImagePicked()
  {
    return pictureTaken?1:0;
  }
  
  public static void saveImageToAlbum()
  {
    // Runs on the UI thread because AsyncTask.execute must be invoked there, and the task's
    // onPreExecute shows a dialog.
    UnityPlayer.currentActivity.runOnUiThread
    (
      new Runnable()
      {
        public void run()
        {
          try
          {
            Log.d(CameraPicker.class.getName(),"saving image to album");
            Activity a = UnityPlayer.currentActivity;
            ContentValues cv = new ContentValues();
            // Reads the title from the manifest meta-data key savedImageTitle, defaulting to
            // "Funny image", also when the manifest has no meta-data block.
            Bundle metaData =
              a.getPackageManager().
                 getApplicationInfo(a.getPackageName(),PackageManager.GET_META_DATA).metaData;
            String imageTitle =
              (metaData!=null?metaData:Bundle.EMPTY).
                 getString("savedImageTitle","Funny image");
            cv.put(MediaStore.Images.Media.TITLE,imageTitle);
            Time t = new Time();            
            t.setToNow();
            
            // DATE_TAKEN is in milliseconds since the epoch; passing true makes toMillis ignore
            // the daylight-saving flag.
            cv.put(MediaStore.Images.Media.DATE_TAKEN,t.toMillis(true));
            // The entry is inserted first because its URI is needed to open the output stream that
            // the bytes are copied into.
            Uri uri =
              a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
            // Ownership of both opened streams passes to the task, which closes them after
            // copying.
            new SaveImageToMediaStoreTask().
                execute(new SaveImageParams(new FileInputStream(imagePath),a.getContentResolver().openOutputStream(uri),BUF_SIZE));
          }
          catch (PackageManager.NameNotFoundException e)
          {
            Log.e(CameraPicker.class.getName(),"unable to lookup package name",e);
          }
          catch (FileNotFoundException e)
          {
            Log.e(CameraPicker.class.getName(),"failed to open destination file for image",e);
          }
        }
      }
    );
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.d(CameraPicker.class.getName(),"starting camera picker activity");
    super.onCreate(savedInstanceState);
    // camera capture or album pick, depending on the capture mode
    if(isTakingPicture)
    {
      Log.d(CameraPicker.class.getName(),String.format("using intent id: %s",MediaStore.ACTION_IMAGE_CAPTURE));
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // EXTRA_OUTPUT makes the camera app write the image to imagePath, which is why TAKE_PICTURE
      // reports imagePath without reading the result intent.
      i.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(imagePath)));
      startActivityForResult(i,TAKE_PICTURE);
    }
    else
    {
      Log.d(CameraPicker.class.getName(),String.format("using intent id: %s",Intent.ACTION_PICK));
      Intent i = new Intent(Intent.ACTION_PICK);
      i.setType("image/*");
      startActivityForResult(i,PICK_IMAGE);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d(CameraPicker.class.getName(),"got activity result");
    super.onActivityResult(requestCode,resultCode, data);
    if(callbackObject==null)
    {
      // Gives UnitySendMessage an empty object name rather than null when no callback object was
      // set.
      callbackObject = "";
    }
    // Any result other than RESULT_OK, such as the user cancelling, is reported as ImageAborted.
    if(resultCode == RESULT_OK )
    {
      switch(requestCode)
      {
        case TAKE_PICTURE:
          pictureTaken = true;
          UnityPlayer.UnitySendMessage(callbackObject,"ImageReady",imagePath);
          // Every branch sets RESULT_OK; Unity learns success or failure from the message name,
          // not from the activity result.
          setResult(RESULT_OK);
          finish();
          break;
        case PICK_IMAGE:
          // Queries all columns of the picked content URI to find the image's file path.
          Cursor c = getContentResolver().query(data.getData(),null,null,null,null);
          if(c!=null && c.moveToFirst())
          {
            // DATA may be absent or null for some providers; that case is reported as an abort
            // instead of a path.
            int ci = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            if(ci!=-1 && !c.isNull(ci))
            {
              String p = c.getString(ci);
              if(p.startsWith("file:"))
              {
                p = Uri.parse(p).getPath();
              }
              Log.d(CameraPicker.class.getName(),String.format("picked image from album: %s",p));
              pictureTaken = true;
              UnityPlayer.UnitySendMessage(callbackObject,"ImageReady",p);
              setResult(RESULT_OK);
              finish();
            }
            else
            {
              pictureTaken = false;
              UnityPlayer.UnitySendMessage(callbackObject,"ImageAborted","");            
              setResult(RESULT_OK);
              finish();
            }
          }
          else
          {
            pictureTaken = false;
            UnityPlayer.UnitySendMessage(callbackObject,"ImageAborted","");
            setResult(RESULT_OK);
            finish();
          }
          // Runs after finish in both branches because finish does not end this method, so the
          // cursor still gets closed.
          if(c!=null)
          {
            c.close();
          }
          break;
      }
    }
    else
    {
      pictureTaken = false;
      UnityPlayer.UnitySendMessage(callbackObject,"ImageAborted","");
      setResult(RESULT_OK);
      finish();
    }
  }
}
