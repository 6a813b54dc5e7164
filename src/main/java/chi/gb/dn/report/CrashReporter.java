/*
 * Finds crash traces left by earlier runs, uploads them, and then hooks CrashLogHandler in for
 * this run. install first fills the DeviceInfo fields from package and build info, because both
 * the trace header and every trace path depend on them. It then starts a worker that waits 3
 * seconds, uploads each .trc file in chunks through sendTrace and deletes it, and finally sets the
 * default uncaught exception handler.
 */
package chi.gb.dn.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ads.overlay.DurakUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.URLEncoder;

/**
 * Collects crash traces, uploads them and installs the crash hook.
 */
public final class CrashReporter {

    /**
     * Returns without starting the worker when the context, package manager or package info is
     * missing. A failure while reading package info is only logged, and the worker still starts.
     */
    public static void install(final Context context) {
        try {
            if (context == null) {
                DurakUtils.reportError("EH_R", "ctx");
                return;
            }

            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                DurakUtils.reportError("EH_R", "pm");
                return;
            }

            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi == null) {
                    DurakUtils.reportError("EH_R", "pi");
                    return;
                }
                DeviceInfo.versionName = pi.versionName;
                DeviceInfo.packageName = pi.packageName;
                DeviceInfo.filesDir = context.getFilesDir().toString();
                DeviceInfo.model = Build.MODEL;
                DeviceInfo.release = Build.VERSION.RELEASE;

            } catch (Throwable t) {
                DurakUtils.logDebug("EH_R1", t);
            }

            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try { Thread.sleep(3000L); } catch (InterruptedException e1) { }
                        uploadTraces();
                        // The instanceof check keeps a second install from wrapping the handler in
                        // another CrashLogHandler, which would handle each crash twice.
                        Thread.UncaughtExceptionHandler u = Thread.getDefaultUncaughtExceptionHandler();
                        if (!(u instanceof CrashLogHandler)) {
                            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(u));
                        }
                    } catch (Throwable t2) {
                        DurakUtils.logDebug("EH_SSTr", t2);
                    }

                    return;
                }

            });

            worker.start();
        } catch (Throwable t) {
            DurakUtils.logDebug("EH_R2", t);
        }

        return;
    }


    // Sends one chunk of a trace file.
    private static void sendTrace(String fileName, String content) {
        try {
            String fileId = fileName.replace(".trc", "");

            DurakUtils.fetchUrl(
                    "trace.aspx?a0=trace&a1=" + fileId + "&a2=" +
                            URLEncoder.encode(content.replace("<", "").replace(">", ""), "utf-8")
            );

        } catch (Throwable e1) {
            DurakUtils.logDebug("EH_SR", e1);
        }

        return;
    }

    /**
     * Filled on the first successful listing and returned unchanged after that, so files written
     * later in this process are not seen, and files already deleted are skipped by the exists
     * check in uploadTraces.
     */
    private static String[] traceFiles;

    // Lists the .trc files once and caches the result.
    private static String[] listTraces() {
        try {
            if (traceFiles != null) {
                return traceFiles;
            }

            File fdr = new File(DeviceInfo.filesDir);
            // mkdir makes sure the directory exists before list, which returns null when the path
            // is not a directory. A null result is not cached, so the listing is tried again next
            // time.
            fdr.mkdir();

            traceFiles = fdr.list(new FilenameFilter() {
                @Override
                public boolean accept(File fdr, String filename) {
                    return filename.endsWith(".trc");
                }

            });

            return traceFiles;

        } catch (Throwable e1) {
            DurakUtils.logDebug("EH_SFS", e1);
        }

        return null;
    }

    // Uploads each trace file in chunks of about 500 characters, then deletes it.
    private static void uploadTraces() {
        try {
            // Without a network nothing is sent or deleted, so the files wait for a later start.
            if (!DurakUtils.isNetworkAvailable()) {
                return;
            }

            String[] tfa = listTraces();
            if (tfa == null) {
                return;
            }

            for (int i = 0; i < tfa.length; i++) {
                String fpn = DeviceInfo.filesDir + "/" + tfa[i];
                File fle = new File(fpn);

                if (!fle.exists()) {
                    continue;
                }

                BufferedReader bfr = new BufferedReader(new FileReader(fpn));

                String line;
                StringBuilder buf = new StringBuilder();
                boolean unknownSeen = false;

                // Each line is added with a \r\n prefix. When a line would take the chunk past 500
                // characters, the chunk is sent first and the line starts a new one: a
                // 480-character buffer plus a 30-character line gives 510, so the 480 go out and
                // the next chunk begins with that line. A single line over 500 characters is sent
                // whole in its own chunk.
                while ((line = bfr.readLine()) != null) {
                    if (buf.length() + line.length() > 500) {
                        sendTrace(tfa[i], buf.toString());
                        buf = new StringBuilder();
                        buf.append("\r\n");

                    } else if (line.indexOf("Unknown Source") > 0) {
                        if (!unknownSeen) {
                            // only the first "Unknown Source" line is kept
                            buf.append("\r\n");
                            buf.append(line);
                            unknownSeen = true;
                        }

                        continue;

                    } else {
                        buf.append("\r\n");
                    }

                    buf.append(line);

                }

                if (buf.length() > 0) {
                    sendTrace(tfa[i], buf.toString());
                }

                bfr.close();

                // The file is removed once its chunks have been sent, whether or not the uploads
                // succeeded.
                try { fle.delete(); } catch (Throwable e2) { }
            }

        } catch (Throwable e1) {
            DurakUtils.logDebug("EH_SS", e1);
            e1.printStackTrace();

            // On failure, drop all trace files.
            try {
                String[] tfa = listTraces();
                if (tfa != null) {
                    for (String fr : tfa) {
                        File ft = new File(DeviceInfo.filesDir + "/" + fr);
                        ft.delete();
                    }
                }
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }

        return;
    }
}
