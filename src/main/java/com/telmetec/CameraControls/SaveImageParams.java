/*
 * Bundles the source stream, the destination stream and the chunk size into the single argument
 * that SaveImageToMediaStoreTask.execute takes.
 */
package com.telmetec.CameraControls;

import java.io.InputStream;
import java.io.OutputStream;

public class SaveImageParams
{
  public InputStream is;
  public OutputStream os;
  public int buf_size;
  
  public SaveImageParams(InputStream i,OutputStream o, int bs)
  {
    is = i;
    os = o;
    buf_size = bs;
  }
}
