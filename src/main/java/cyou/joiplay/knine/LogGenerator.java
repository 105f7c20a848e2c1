/*
 * Builds a plain-text diagnostic report for one game and hands it to LogUploader. The constructor
 * parses the game string into mGame; generate then joins a timestamp, app and device facts, a dump
 * of the system log, and a listing of the game folder with the contents of its log-like text files
 * and Game.ini. Reading the system log also clears it, so lines already sent are not sent again.
 * Several read failures are caught inside their section so a partial report still goes out; upload
 * blocks on network I/O and must run off the main thread.
 */
package cyou.joiplay.knine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import cyou.joiplay.commons.models.Game;
import cyou.joiplay.commons.parser.GameParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogGenerator {

    /**
     * Starts as an empty Game so there is an object to read even when parsing fails.
     */
    private Game mGame = new Game();
    private Context mApplication;

    public LogGenerator(Context application, String game) {
        mApplication = application;
        // A parse error is dropped here, so construction never fails on a bad game string and
        // mGame keeps whatever fields the parser had set.
        try {
            GameParser.parse(mGame, game);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Converts bytes to mebibytes with full double precision and no rounding, e.g. 3221225472
     * bytes gives 3072.0MB and 4096000 gives 3.90625MB; long arguments widen to double implicitly.
     */
    private String sizeInMBs(double size) {
        double divisor = 1024.0 * 1024.0;
        return String.valueOf(size / divisor) + "MB";
    }

    private String generateDeviceInfo() {
        StringBuilder string = new StringBuilder();
        string.append("======App Info======\n");
        string.append("Package Name: ").append(mApplication.getPackageName()).append("\n");

        // A missing package only drops the Version line; the rest of the section is still built.
        try {
            PackageInfo pInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            string.append("Version: ").append(pInfo.versionName).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        string.append("=======================\n");
        string.append("======Device Info======\n");
        string.append("Model: ").append(Build.MODEL).append("\n");
        string.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        string.append("Brand: ").append(Build.BRAND).append("\n");
        string.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n");
        string.append("Hardware: ").append(Build.HARDWARE).append("\n");
        string.append("Board: ").append(Build.BOARD).append("\n");

        string.append("Supported ABIs: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n");

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager =
                (ActivityManager)
                        mApplication.getSystemService(Context.ACTIVITY_SERVICE);

        // getMemoryInfo fills the passed object in place; availMem and totalMem are byte counts,
        // hence the conversion.
        activityManager.getMemoryInfo(memoryInfo);
        string.append("Available RAM: ").append(sizeInMBs(memoryInfo.availMem)).append("\n");
        string.append("Total RAM: ").append(sizeInMBs(memoryInfo.totalMem)).append("\n");

        // Measures the shared external storage volume, not the game folder; size is block size
        // times block count, e.g. 4096-byte blocks times 250000 available blocks is 1024000000
        // bytes, shown as 976.5625MB.
        StatFs fs = new StatFs(
                Environment.getExternalStorageDirectory().getPath());
        long availableBytes =
                fs.getBlockSizeLong() * fs.getAvailableBlocksLong();

        long totalBytes =
                fs.getBlockSizeLong() * fs.getBlockCountLong();

        string.append("Available Storage: ").append(sizeInMBs(availableBytes)).append("\n");
        string.append("Total Storage: ").append(sizeInMBs(totalBytes)).append("\n");

        string.append("=======================\n");
        return string.toString();
    }

    private String generateLogcat() {
        try {
            StringBuilder log = new StringBuilder();
            // logcat -d dumps the current buffer and exits, so the read loop below ends at end of
            // stream instead of waiting for new lines.
            Process process = Runtime.getRuntime().exec("logcat -d");
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\n");
                }
            } finally {
                // Runs even if reading throws, so the child process is not left behind.
                process.destroy();
            }

            StringBuilder string = new StringBuilder();
            string.append("======Logcat======\n");
            string.append(log.toString()).append("\n");
            string.append("==================\n");

            // Clearing only after the read keeps the dumped lines; all buffers are cleared and
            // waitFor lets the clear finish before the method returns, so the next report starts
            // from a fresh log.
            Process clear = Runtime.getRuntime().exec("logcat -b all -c");
            clear.waitFor();
            clear.destroy();

            return string.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String generateGameInfo() {
        // listFiles returns null when the folder is not a readable directory; the headers and an
        // empty EXE list are still written in that case.
        File folder = new File(mGame.folder);
        File[] files = folder.listFiles();

        StringBuilder string = new StringBuilder();
        string.append("======Game Info======\n");
        string.append("Title: ").append(mGame.title).append("\n");
        string.append("Type: ").append(mGame.type).append("\n");
        string.append("Exec File: ").append(mGame.execFile).append("\n");
        string.append("Folder: ").append(mGame.folder).append("\n");

        StringBuilder exeString = new StringBuilder();
        exeString.append("EXE files: ");

        StringBuilder logString = new StringBuilder();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Case-insensitive suffix test with no dot, so Game.EXE matches and so does any
                // name that merely ends in exe.
                if (file.getName().toLowerCase().endsWith("exe")) {
                    exeString.append(file.getName()).append(";");
                }

                // A name qualifies if it contains log, error or trace anywhere and ends in txt,
                // e.g. ErrorReport.TXT or backtrace.txt, but not log.ini; the whole file is read
                // into memory.
                if ((file.getName().toLowerCase().contains("log") ||
                        file.getName().toLowerCase().contains("error") ||
                        file.getName().toLowerCase().contains("trace")) &&
                        (file.getName().toLowerCase().endsWith("txt"))) {
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        StringBuilder sb = new StringBuilder();
                        String line = br.readLine();

                        while (line != null) {
                            sb.append(line);
                            sb.append(System.lineSeparator());
                            line = br.readLine();
                        }
                        logString.append("------").append(file.getName()).append("------\n");
                        logString.append(sb.toString());
                        logString.append("------------\n");
                    } catch (Exception e) {
                        // A file that can't be read is left out; the rest of the report still goes.
                        e.printStackTrace();
                    }
                }

                // Exact, case-insensitive name match, so GAME.INI is included; only the top level
                // of the folder is listed, so one in a subfolder is not.
                if (file.getName().toLowerCase().contentEquals("game.ini")) {
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        StringBuilder sb = new StringBuilder();
                        String line = br.readLine();

                        while (line != null) {
                            sb.append(line);
                            sb.append(System.lineSeparator());
                            line = br.readLine();
                        }
                        logString.append("------Game.ini------\n");
                        logString.append(sb.toString());
                        logString.append("------------\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        string.append(exeString.toString()).append("\n");
        // Holds the copied log files and Game.ini in the order listFiles returned them, which is
        // not guaranteed to be sorted.
        string.append(logString.toString()).append("\n");
        string.append("=====================\n");

        return string.toString();
    }

    private String generate() {
        StringBuilder string = new StringBuilder();

        // Uses the default locale; the pattern gives a four-digit year, month, day, an underscore,
        // then 24-hour hours, minutes and seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String dateString = sdf.format(new Date());

        string.append(dateString).append("\n");
        string.append(generateDeviceInfo());
        // Logcat is read after device info is gathered and before the game folder is scanned, and
        // reading it clears the system log as a side effect.
        string.append(generateLogcat());
        string.append(generateGameInfo());
        return string.toString();
    }

    /**
     * Builds the report and sends it in one blocking call; true only when the server answers 200.
     */
    public boolean upload() {
        return LogUploader.upload(generate());
    }
}
