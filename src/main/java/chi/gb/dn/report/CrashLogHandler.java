/*
 * Records each uncaught exception as a .trc file in the app's files directory, which CrashReporter
 * uploads on a later start, and then passes the exception to the handler it replaced. The file
 * starts with the device model, Android release, package name and app version from DeviceInfo,
 * followed by the stack trace.
 */
package chi.gb.dn.report;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/** Writes an uncaught exception to a .trc file, then hands it to the previous handler. */
final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    public CrashLogHandler(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    private final Thread.UncaughtExceptionHandler next;

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter stackText = new StringWriter();
        error.printStackTrace(new PrintWriter(stackText));

        try {
            Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            // Month, day, hour, minute and second, each zero-padded to two digits: month 3, day 5,
            // 9:07:03 gives 0305090703. Calendar.MONTH counts from 0, hence the + 1.
            String fileName = (month < 10 ? "0" : "") + Integer.toString(month) +
                    (day < 10 ? "0" : "") + Integer.toString(day) +
                    (hour < 10 ? "0" : "") + Integer.toString(hour) +
                    (minute < 10 ? "0" : "") + Integer.toString(minute) +
                    (second < 10 ? "0" : "") + Integer.toString(second);

            BufferedWriter fout = new BufferedWriter(new FileWriter(DeviceInfo.filesDir + "/" + fileName + ".trc"));
            fout.write(DeviceInfo.model + ", android " + DeviceInfo.release + "\r\n");
            fout.write(DeviceInfo.packageName + ", v " + DeviceInfo.versionName + "\r\n");
            fout.write(stackText.toString().replace("\n", "\r\n"));
            fout.flush();
            fout.close();

        } catch (Throwable t) {
            // A failed write is only printed, so the exception still reaches next.
            t.printStackTrace();
        }

        this.next.uncaughtException(thread, error);
    }
}
