/*
 * Static logging entry points: log(message) writes at error level to ScreenLog under a fixed tag,
 * and sendExceptionToGA(String) tags a message with its caller's location before handing it to
 * TrackerHelper.sendExceptionToFirebase.
 */
package com.alnoro.jallator.tools;

import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <pre>
 * 应用的日志管理
 * </pre>
 */
public class AppLogger {
  protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
  protected static String logTag = "fabrikam";
  protected static String logDirectory = "/fabrikam";
  protected static String logFileName = "/fabrikamlog.txt";

  public static void error(String message) {
  }

  public static void log(String message) {
    ScreenLog.error(logTag, message);
  }
  
  public static void log(String tag, String message) {
  }

  public static void sendExceptionToGA(Exception ex) {
    sendExceptionToGA(ex, null);
  }
  
  public static void sendExceptionToGA(Exception ex, String t) {
  }
  
  public static void sendExceptionToGA(String message) {
    if (message == null) {
      return;
    }
    
    String locate = "";
    // A fresh Exception's stack starts at this method, so index 1 is the caller; the result looks
    // like a.b.Foo/bar:42, and stays empty if the stack is too short.
    StackTraceElement[] elements = new Exception().getStackTrace();
    if(elements.length > 1) {
      StackTraceElement e = elements[1];//0是当前方法, 1是上一个调用方法
      locate = e.getClassName() + "/" + e.getMethodName() + ":" + e.getLineNumber();
    }
    message = "location = " + locate + "\t(" + message + ")\t";
    
    TrackerHelper.sendExceptionToFirebase(message, false);
  }
}
