/*
 * Provides a static logging front end over android.util.Log. Every method returns at once unless
 * ServerEndpoints.developMode is true, then checks its level against minLevel. It prefixes the
 * message with the caller's simple class name, method and line from the live stack, as in
 * Foo.bar@42: text. All output goes under one shared static tag.
 */
package com.elderix.sdk.util;

import android.util.Log;

import com.elderix.sdk.config.ServerEndpoints;

public class Logger {

  public static enum LogLevel {
    VERBOSE(1),
    DEBUG(2),
    INFO(3),
    WARN(4),
    ERROR(5);

    private int priority;

    LogLevel(int priority) {
      this.priority = priority;
    }

    int getPriority() {
      return priority;
    }
  }

  /**
   * Used until setTag is called, and shared by every caller in the process.
   */
  private static String tag = "<tag unset>";
  /**
   * With VERBOSE, every level passes the priority checks.
   */
  private static LogLevel minLevel = LogLevel.VERBOSE;

  private static class CallSite {
    String className;
    String methodName;
    int lineNumber;

    CallSite(StackTraceElement element) {
      className = simpleClassName(element.getClassName());
      methodName = element.getMethodName();
      lineNumber = element.getLineNumber();
    }
  }


  /**
   * Index 5 skips the stack-capture frames, this method, formatMessage and the public logging
   * method to reach that method's caller. A shorter stack falls back to its last frame. Any extra
   * wrapper layer shifts which frame is reported.
   */
  private static CallSite currentCallSite() {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    
    int yourCallerIndex = 5;
    if (stackTrace.length < 6)
      yourCallerIndex = stackTrace.length-1;

    StackTraceElement yourCaller = stackTrace[yourCallerIndex];

    return new CallSite(yourCaller);
  }

  /**
   * String.format runs before the call-site prefix is added, so args have to match the format
   * specifiers or it throws.
   */
  private final static String formatMessage(String message, Object... args){
    message = String.format(message, args);
    CallSite callSite = currentCallSite();
    StringBuilder formatted = new StringBuilder();
    formatted.append(callSite.className).append(".")
        .append(callSite.methodName).append("@")
        .append(callSite.lineNumber).append(": ")
        .append(message);

    return formatted.toString();
  }

  /**
   * Keeps the text after the last dot, so a.b.Outer$Inner gives Outer$Inner.
   */
  private static String simpleClassName(String className) {
      int lastDotIndex = className.lastIndexOf(".");
      if (lastDotIndex == -1) {
          return className;
      }
      return className.substring(lastDotIndex + 1);
  }

  public static void setTag(String tag){
    Logger.tag = tag;
  }

  public static void debug(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.DEBUG.getPriority()){
      message = formatMessage(message,args);
      Log.d(tag, message);
    }
  }

  public static void warn(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.WARN.getPriority()){
      message = formatMessage(message,args);
      Log.w(tag, message);
    }
  }

  public static void logThrowable(Throwable t){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.ERROR.getPriority()) {
      String message = formatMessage("%s", t.toString());
      Log.e(tag, message, t);
    }
  }

  public static void error(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.ERROR.getPriority()) {
      message = formatMessage(message, args);
      Log.e(tag, message);
    }
  }

  // The members below are the names other callers use. Each calls formatMessage itself, so the
  // call site found at index 5 stays the caller's. The Throwable ones call logThrowable, one frame
  // deeper, so they show their own name as the call site; Log.e prints the throwable's trace.
  public static void log(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.VERBOSE.getPriority()){
      message = formatMessage(message,args);
      Log.v(tag, message);
    }
  }

  public static void logDebug(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.DEBUG.getPriority()){
      message = formatMessage(message,args);
      Log.d(tag, message);
    }
  }

  public static void info(String message, Object... args){
    if (!ServerEndpoints.developMode)
      return;
    if(minLevel.getPriority() <= LogLevel.INFO.getPriority()){
      message = formatMessage(message,args);
      Log.i(tag, message);
    }
  }

  public static void log(Throwable t){
    logThrowable(t);
  }

  public static void logException(Throwable t){
    logThrowable(t);
  }

  public static void e(Throwable t){
    logThrowable(t);
  }

  public static void error(Throwable t){
    logThrowable(t);
  }
}
