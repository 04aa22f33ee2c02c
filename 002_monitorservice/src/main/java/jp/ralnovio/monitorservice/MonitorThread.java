/*
 * A deprecated singleton watchdog that runs one worker thread polling ActivityManager for the
 * target process. The thread's life depends on a keep file: startTask creates it, the loop runs
 * while it exists, and stopTask deletes it, interrupts the thread and waits for it to end. If the
 * target process is absent, or stays out of the foreground for more than background_max_count
 * polls, a fixed activity in the package is launched. Events are appended to a log file that
 * readLog returns. init and both path setters must be called before startTask.
 */
package jp.ralnovio.monitorservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 監視対象アプリの監視を行うデーモンスレッド<br>
 * 廃止<br>
 */
@Deprecated
public class MonitorThread {
  private static final String TAG = "MonitorThread";
  /**
   * The lazily created single instance, guarded by the synchronized getInstance.
   */
  private static MonitorThread instance;

  private Thread thread;
  private String targetProcess;
  private String threadKeepFilePath;
  private String logFilePath;
  /**
   * Counts consecutive polls in which the target process was found but not in the foreground.
   */
  private int backgroundCount;

  private Context context;

  public static synchronized MonitorThread getInstance() {
    if (instance == null) {
      instance = new MonitorThread();
    }
    return instance;
  }

  private MonitorThread() {
  }

  public void init(Context context) {
    this.context = context;
    // Reads from a separate "packageNameSave" preferences file, not the store used by
    // MonitorPreferenceUtil. The default is an empty string, not null.
    targetProcess = context.getSharedPreferences("packageNameSave", Context.MODE_MULTI_PROCESS).getString("packageName", "");
  }

  public void setTargetProess(String packageName) {
    targetProcess = packageName;
  }

  public void setThreadKeepFilePath(String path) {
    threadKeepFilePath = path;
  }

  public void setLogFilePath(String path) {
    logFilePath = path;
  }

  public void deleteLogFile() {
    new File(logFilePath).delete();
  }

  /**
   * Deleting the keep file ends the loop at its next check, and the interrupt cuts short a sleep
   * in progress. The wait loop then polls every 500 ms, and if the caller is itself interrupted it
   * simply keeps waiting.
   */
  public void stopTask() {
    new File(threadKeepFilePath).delete();

    if (thread != null) {
      Log.i(TAG, "stopTask " + thread.getId());
      thread.interrupt();

      while (thread.isAlive()) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          continue;
        }
      }

      outputLog(TAG, "stopTask completed." + thread.getId(), null);
    }
  }

  public void startTask() {
    Log.i(TAG, "startTask");
    // Stopping first waits for any earlier worker to exit before a new keep file and thread are
    // created.
    stopTask();

    try {
      new File(threadKeepFilePath).createNewFile();
    } catch (IOException e) {
      // If the keep file cannot be created, this throws a RuntimeException and no thread starts.
      throw new RuntimeException(e);
    }

    thread = new Thread() {
      @Override
      public void run() {
        try {
          // The loop exits when the keep file is gone or execTask returns false; an exception
          // instead ends it through the catch below.
          while (isKept()) {
            if (execTask() == false) {
              break;
            }
          }
          outputLog(TAG, "exit task. " + targetProcess, null);
        }
        catch (Exception e) {
          outputLog(TAG, "execTask encountered exception. " + targetProcess, e);
        }
      }
    };

    thread.start();
  }

  public void outputLog(String tag, String msg, Exception e) {
    Log.e(tag, msg, e);

    FileWriter writer = null;
    try {
      writer = new FileWriter(logFilePath, true);

      // Each entry is prefixed with a timestamp such as "03-15 14:02:07.123", followed by the tag
      // and message.
      SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
      String now = sdf.format(new Date());
      writer.write(now + " " + tag + ":" + msg + "\n");
      if (e != null) {
	      writer.write(e.toString());
	      for (StackTraceElement stackElem : e.getStackTrace()) {
	        writer.write(stackElem.toString());
	      }
      }
    }
    catch (IOException err) {
      Log.e(TAG, "output log failed.", err);
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e1) {
        }
      }
    }
  }

  protected boolean isKept() {
    return new File(threadKeepFilePath).exists();
  }

  private boolean execTask() {
    boolean keepTask = false;

    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningAppProcessInfo> runningApp = activityManager.getRunningAppProcesses();
    boolean present = false;
    // A null process list skips the check entirely and goes straight to the sleep.
    if (runningApp != null) {
      for (RunningAppProcessInfo info : runningApp) {
        if (info.processName.equals(targetProcess)) {
          present = true;
          // A foreground process clears the counter, and any other importance adds one.
          if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            backgroundCount = 0;
          }
          else {
            backgroundCount++;
          }
          break;
        }
      }

      //アプリが無い場合と最前面化になっていない場合にアプリ起動開始
      boolean restart = !present;
      // With background_max_count 3, the fourth consecutive non-foreground poll resets the counter
      // and triggers a relaunch. An absent process triggers one immediately.
      if (present && backgroundCount > context.getResources().getInteger(R.integer.background_max_count)) {
        backgroundCount = 0;
        restart = true;
      }
      if (restart) {
        outputLog(TAG, targetProcess + " not found. try restart.", null);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(targetProcess, "jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity");
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
        	context.startActivity(intent);

        }
        catch (ActivityNotFoundException e) {
          Toast.makeText(context, "activity not found. " + targetProcess, Toast.LENGTH_LONG).show();
          outputLog(TAG, "activity not found. " + targetProcess, e);
          // Returning false here ends the worker loop, so monitoring stops after a failed launch.
          return keepTask;
        }
      }
    }

    try {
      // An interrupt during the sleep leaves keepTask false, which is how stopTask's interrupt
      // ends the loop.
      Thread.sleep(context.getResources().getInteger(R.integer.monitor_interval));
      keepTask = true;
    } catch (InterruptedException e) {
      outputLog(TAG, "Thread interrupted. " + targetProcess, e);
    }
    return keepTask;
  }

  public String readLog() {
    File logFile = new File(logFilePath);
    StringBuffer buf;
    // A missing log file returns the text "no log" rather than an empty string.
    if (logFile.exists() == false) {
      return "no log";
    }
    else {
      buf = new StringBuffer();
    }

    FileReader reader = null;
    try {
      reader = new FileReader(logFile);

      // Reads one character at a time until read() returns -1 at end of file; a read error keeps
      // whatever was already buffered.
      while (true) {
        int c = reader.read();
        if (c == -1) {
          break;
        }
        buf.append((char)c);
      }
    }
    catch (FileNotFoundException e) {
      Log.e(TAG, "log file not found.", e);
    } catch (IOException e) {
      Log.e(TAG, "log file not found.", e);
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e1) {
        }
      }
    }
    return buf.toString();
  }
}
