/*
 * Registers a backup helper under the key "profile" so Android's backup service saves and restores
 * the shared preferences file named "profile".
 */
package se.gu3.shared;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the "profile" preferences that Gu3Activity.setBackupValue writes.
 */
public class Gu3BackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        addHelper("profile", new SharedPreferencesBackupHelper(this, "profile"));
    }
}
