/*
 * Copies bytes from an input stream to an output stream on a background thread while a progress
 * dialog covers the Unity activity. onPreExecute shows the dialog, doInBackground copies in chunks
 * and closes both streams, and onPostExecute dismisses the dialog.
 */
package com.telmetec.CameraControls;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveImageToMediaStoreTask
  extends AsyncTask<SaveImageParams,Integer,Integer>
{
  private ProgressDialog progressDialog;
  
  @Override
  protected Integer doInBackground(SaveImageParams... params)
  {
    // Only the first params element is used; any others are ignored.
    InputStream is = params[0].is;
    OutputStream os = params[0].os;
    // buf_size must be positive: CameraPicker passes BUF_SIZE bytes per chunk.
    byte [] buf = new byte[params[0].buf_size];
    try
    {
      // Each read returns up to buf_size bytes and only len of them are written, so 300000 bytes
      // are copied as 262144 and then 37856.
      for(int len = is.read(buf);len!=-1;len=is.read(buf))
      {
        os.write(buf,0,len);
      }
    }
    catch(IOException e)
    {
      // A read or write error stops the copy and leaves the destination partly written.
      Log.e(SaveImageToMediaStoreTask.class.getName(),"error reading input file",e);
    }
    finally
    {
      // Each close has its own try, so a failure closing the input still lets the output be
      // closed.
      try
      {
        is.close();
      }
      catch(IOException e)
      {
        Log.e(SaveImageToMediaStoreTask.class.getName(),"error closing input file",e);
      }
      try
      {        
        os.close();
      }
      catch(IOException e)
      {
        Log.e(SaveImageToMediaStoreTask.class.getName(),"error closing output file",e);
      }
    }
    // Returns 0 whether or not the copy succeeded.
    return 0;
  }

  @Override
  protected void onPreExecute()
  {
    // The dialog is indeterminate and not cancelable, so the user cannot dismiss it; only
    // onPostExecute does.
    progressDialog =
    ProgressDialog.show
    (
      UnityPlayer.currentActivity,
      "Saving ...",
      "Saving Image to album",
      true,
      false
    );
  }
  
  @Override
  protected void onPostExecute(Integer result)
  {
    progressDialog.dismiss();
  }
}
