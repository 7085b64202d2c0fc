/*
 * Static helpers for file checks, text input and output, and recursive deletion. Existence can be
 * combined with an MD5 comparison through DeviceInfo2.getFileMd5. Reads either drop line breaks or
 * replace them with a given separator, and writes overwrite or append while reporting success as a
 * boolean. Most failures are swallowed: reads return whatever was collected and writes return
 * false.
 */
package com.elderix.sdk.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class FileUtil2
{
  public static boolean matchesFileContent(String fileName, String md5)
  {
    File file = new File(fileName);
    if(file != null && file.exists())
    {
      // A null digest means any existing file matches; a missing file never matches.
      if(md5 == null)
        return true;

      String fileDigest = DeviceInfo2.getFileMd5(fileName);
      return md5.equals(fileDigest);
    }

    return false;
  }

  public static String readFile(String path) { return readFileWithCharset(path, DEFAULT_CHARSET); }

  /**
   * Line terminators are dropped, so a file holding a, newline, b reads as "ab". A missing file
   * gives null, while a read error is logged and the partial, possibly empty, content is returned.
   */
  public static String readFileWithCharset(String path, String encode)
  {
    InputStreamReader read = null;
    BufferedReader reader = null;
    String line = "";
    StringBuilder content = new StringBuilder("");
    try
    {
      File temp = new File(path);
      if(!temp.exists())
        return null;

      read = new InputStreamReader(
          new FileInputStream(path), encode);
      reader = new BufferedReader(read);
      while((line = reader.readLine()) != null)
        content.append(line);
    }
    catch(Exception e)
    {
      Logger.logException(e);
    }
    finally
    {
      try
      {
        if(read != null)
          read.close();
        if(reader != null)
          reader.close();
      }
      catch(Exception e2)
      { Logger.logException(e2); }
    }

    return content.toString();
  }

  /**
   * lineDiv is appended after every line including the last, so lines "a" and "b" with "\n" give
   * "a\nb\n". Errors are swallowed without logging.
   */
  public static String readFileLines(String path, String lineDiv, String encode)
  {
    InputStreamReader read = null;
    BufferedReader reader = null;
    String line = "";
    StringBuilder content = new StringBuilder("");
    try
    {
      File temp = new File(path);
      if(!temp.exists())
        return null;

      read = new InputStreamReader(
          new FileInputStream(path), encode);
      reader = new BufferedReader(read);
      while((line = reader.readLine()) != null)
      {
        content.append(line).append(lineDiv);
      }
    }
    catch(Exception e)
    {
    }
    finally
    {
      try
      {
        if(read != null)
          read.close();
        if(reader != null)
          reader.close();
      }
      catch(Exception e2)
      { }
    }

    return content.toString();
  }

  public static boolean writeFile(String path, String content)
  {
    return writeFileWithMode(path, content, false);
  }

  /**
   * appendMode true adds to the end of an existing file and false replaces its content; any
   * exception makes the result false.
   */
  public static boolean writeFileWithMode(String path, String content, boolean appendMode)
  {
    boolean rtn = true;
    try
    {
      BufferedWriter bw = new BufferedWriter(
          new FileWriter(path, appendMode));
      bw.write(content);
      bw.flush();
      bw.close();
    }
    catch(Exception e)
    { rtn = false; }
    return rtn;
  }

  public static boolean exists(String path)
  {
    return new File(path).exists();
  }

  /**
   * 0 when the file is missing.
   */
  public static long lastModified(String path)
  {
    return new File(path).lastModified();
  }

  public static void makeDirs(String path)
  {
    new File(path).mkdirs();
  }

  /**
   * Deletes depth first: plain children directly, subdirectories by recursion, then the directory
   * itself once emptied. listFiles returns null for a plain file, so a file argument is deleted by
   * the first branch.
   */
  public static void deleteRecursively(File file)
  {
    if(file == null || !file.exists())
      return;

    File[] children = file.listFiles();
    if(children == null || children.length == 0)
    {
      file.delete();
      return;
    }

    for (File child : children)
    {
      if (child.isFile())
        child.delete();
      else
        deleteRecursively(child);
    }

    file.delete();
  }

  private static final String DEFAULT_CHARSET = "utf-8";
}
