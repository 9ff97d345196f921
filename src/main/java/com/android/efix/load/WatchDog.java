/*
 * Detects repeated unfinished runs of a guarded section using one counter-named file in a per-tag
 * directory. enter moves the file up one count. Once it finds 3 or more, it flags PatchState,
 * clears the available patch marker and returns false. exit renames the file that enter picked
 * back to "0". If that fails, or enter chose no file, exit wipes the directory so counting
 * restarts. enter must run before exit on the same instance.
 */
package com.android.efix.load;

import com.android.efix.EfixLog;
import com.android.efix.storage.StorageHelper;

import java.io.File;

public class WatchDog {
    private File currentFile;
    private final StorageHelper fileHelper;
    private final File watchDogDir;

    public WatchDog(StorageHelper fileHelper, String tag) {
        this.fileHelper = fileHelper;
        this.watchDogDir = fileHelper.getNamedDir("watchdog_" + tag);
    }

    // A file named "0" marks a clean exit; any other name counts the entries without a matching exit.
    public boolean enter() {
        File newDir = new File(this.watchDogDir, "0");
        if (newDir.exists()) {
            // A clean last exit restarts counting at 1; a failed rename is reported but still
            // returns true.
            this.currentFile = new File(this.watchDogDir, "1");
            boolean renameSuc = newDir.renameTo(this.currentFile);
            if (!renameSuc) {
                EfixReporter.reportEventNoSampleTagged("watch_dog_enter_rename_fail", "errMsg", "0", 0L);
            }
            EfixLog.logInfoFormat("Efix.NewWatchDog", "watchdog enter %s", Boolean.valueOf(renameSuc));
            return true;
        }
        File[] files = this.watchDogDir.listFiles();
        // listFiles gives null when the directory cannot be read, and that case is handled like an
        // empty directory.
        if (files == null || files.length == 0) {
            File init = new File(this.watchDogDir, "1");
            this.currentFile = init;
            StorageHelper.createFileIfAbsent(init);
            return true;
        }
        File file = files[0];
        String name = file.getName();
        try {
            int count = Integer.parseInt(name);
            EfixLog.logInfoFormat("Efix.NewWatchDog", "watch dog count: %s.", Integer.valueOf(count));
            // Worked case: "1" becomes "2", "2" becomes "3", and an entry that finds "3" trips;
            // counts of 0 or below are reported but still incremented.
            if (count < 3) {
                if (count <= 0) {
                    EfixReporter.reportEventNoSampleTagged("watch_dog_enter_count_error", "errMsg", String.valueOf(count), 0L);
                }
                File countFile = new File(this.watchDogDir, String.valueOf(count + 1));
                this.currentFile = countFile;
                boolean renameSuc2 = file.renameTo(countFile);
                if (!renameSuc2) {
                    EfixReporter.reportEventNoSampleTagged("watch_dog_enter_rename_fail", "errMsg", String.valueOf(count), 0L);
                }
                EfixLog.logInfoFormat("Efix.NewWatchDog", "watchdog enter %s, %s", Integer.valueOf(count), Boolean.valueOf(renameSuc2));
                return true;
            }
            EfixReporter.reportEventNoSample("watch_dog_detect");
            PatchState.INSTANCE.watchDogHit = true;
            this.fileHelper.clearAvailable();
            StorageHelper.deleteFile(file);
            // The counter file is deleted, so exit finds no file and the next enter starts again
            // at 1.
            this.currentFile = file;
            return false;
        } catch (Exception e) {
            // On a fresh instance currentFile stays unset here, so exit later wipes the directory.
            EfixReporter.reportEventNoSampleTagged("watch_dog_enter_parse_error", "errMsg", e.getMessage(), 0L);
            return true;
        }
    }

    public void exit() {
        File file = this.currentFile;
        if (file != null) {
            if (file.exists() && !this.currentFile.renameTo(new File(this.watchDogDir, "0"))) {
                EfixReporter.reportEventNoSample("watch_dog_exit_rename_fail");
                StorageHelper.deleteRecursively(this.watchDogDir);
                return;
            }
            return;
        }
        EfixReporter.reportEventNoSample("watch_dog_exit_no_target_file");
        StorageHelper.deleteRecursively(this.watchDogDir);
    }
}
