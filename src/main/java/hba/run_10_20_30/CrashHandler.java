/*
 * Replaces the thread default uncaught-exception handler with this one, keeping the previous
 * handler to forward to. On a crash it builds a report of the exception text and device build
 * fields. If enabled, it writes that report plus the stack trace to a private app file. It then
 * passes the report, wrapped around the original throwable, to the previous handler. The static
 * helpers read the shared static context, so an instance must first be built with the
 * ContextWrapper constructor.
 */
package hba.run_10_20_30;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  public static final String ERROR_REPORT_FILENAME = "CheckListErrorReport.txt";
  /**
   * Static so the static helpers can reach it; each ContextWrapper constructor call overwrites it.
   */
  private static Context context = null;
  private boolean writeReportLocal = false;
  private final Thread.UncaughtExceptionHandler defaultHandler;

  public CrashHandler(){
    // Must run before registering this, otherwise the saved handler would be this instance and
    // forwarding would recurse forever.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public CrashHandler(ContextWrapper context) {
    this();
    CrashHandler.context = context;
  }

  public static boolean errorReportExist(){
    FileInputStream fis = null;
    try {
      // Opening succeeds only when the file exists; a missing file throws FileNotFoundException,
      // an IOException, giving false.
      fis = context.openFileInput(ERROR_REPORT_FILENAME);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      if(fis != null) {
        try {
          fis.close();
        } catch (IOException ignore) {}
      }
    }
  }

  public static void deleteErrorReport(){
    context.deleteFile(ERROR_REPORT_FILENAME);
  }

  public void setWriteReportLocal(boolean writeReportLocal) {
    this.writeReportLocal = writeReportLocal;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {

    StringBuilder stringBuilder = new StringBuilder(throwable.toString() + "\n\n");

    throwable.printStackTrace();

    // Add software info
    stringBuilder.append("SW Release: \n\n");
    stringBuilder.append("BOARD: " + Build.BOARD + "\n");
    stringBuilder.append("BRAND: " + Build.BRAND + "\n");
    stringBuilder.append("CPU_ABI: " + Build.CPU_ABI + "\n");
    stringBuilder.append("DEVICE: " + Build.DEVICE + "\n");
    stringBuilder.append("DISPLAY: " + Build.DISPLAY + "\n");
    stringBuilder.append("FINGERPRINT: " + Build.FINGERPRINT + "\n");
    stringBuilder.append("HOST: " + Build.HOST + "\n");
    stringBuilder.append("ID: " + Build.ID + "\n");
    stringBuilder.append("MANUFACTURER: " + Build.MANUFACTURER + "\n");
    stringBuilder.append("MODEL: " + Build.MODEL + "\n");
    stringBuilder.append("PRODUCT: " + Build.PRODUCT + "\n");
    stringBuilder.append("VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n");
    stringBuilder.append("VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n");
    stringBuilder.append("VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n");
    stringBuilder.append("VERSION.SDK: " + Build.VERSION.SDK + "\n");
    stringBuilder.append("VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n");
    stringBuilder.append("=========================================\n");

    // Off by default; both the flag and a context are needed for the file write.
    if (writeReportLocal && context != null) {
      // First write report local
      FileOutputStream fos = null;
      PrintWriter pw = null;
      try {
        fos = context.openFileOutput(ERROR_REPORT_FILENAME, Context.MODE_PRIVATE);
        pw = new PrintWriter(fos);
        pw.write(stringBuilder.toString());
        // The file gets the report header first, then the full stack trace.
        throwable.printStackTrace(pw);
      } catch (IOException e) {
        // A write failure is noted only in the forwarded message, not in the file.
        stringBuilder.append("Tried to write error report local but failed:\n");
        stringBuilder.append(e.toString() + "\n");
        stringBuilder.append("=========================================\n");
      } finally {
        if (pw != null)
          pw.close();
        if(fos != null) {
          try {
            fos.close();
          } catch (IOException ignore) {}
        }
      }
    }

    // The report becomes the message and the original is the cause, so the previous handler sees
    // both.
    Throwable sendThrowable = new Throwable(stringBuilder.toString(), throwable);
    defaultHandler.uncaughtException(thread, sendThrowable);
  }
}
