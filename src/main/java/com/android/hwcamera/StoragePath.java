/*
 * Resolves the internal and external storage roots and reports a volume's mount state through
 * StorageManager. A non-empty system property overrides each root; otherwise, on API 11 and later,
 * the StorageManager volume list is scanned, and on older releases fixed paths are used.
 */
package com.android.hwcamera;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class StoragePath {
    private static final String KEY_EXTERNAL_PATH = "persist.sys.hw_external_path";

    private static final String KEY_INTERNAL_PATH = "persist.sys.hw_internal_path";

    private StorageManager mStorageManager = null;

    private static final boolean IS_MORE_3VERSION = (Build.VERSION.SDK_INT >= 11);


    public StoragePath(Context mContext) {
        // A null context leaves mStorageManager null, so getStorageState and the volume scan
        // cannot run afterwards.
        if (mContext != null) {
            mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        }
    }

    public String getStorageState(String path) {
        return mStorageManager.getVolumeState(path);
    }

    public String getExternalStoragePath() {
        // The property defaults to an empty string when unset, and an empty value falls through to
        // detection.
        if (!SystemProperties.get(KEY_EXTERNAL_PATH, "").equals("")) {
            return SystemProperties.get(KEY_EXTERNAL_PATH, "");
        } else {
            if (IS_MORE_3VERSION) {
                return getICSStroagePath(false);
            } else {
                return Environment.getExternalStorageDirectory().getPath();
            }
        }
    }

    public String getInternalStoragePath() {
        if (!SystemProperties.get(KEY_INTERNAL_PATH, "").equals("")) {
            return SystemProperties.get(KEY_INTERNAL_PATH, "");
        } else {
            // On API 11 and later this returns directly, so the HWUserData paths below apply only
            // to older releases.
            if (IS_MORE_3VERSION) {
                return getICSStroagePath(true);
            }
            if (new File("/HWUserData").exists()) {
                return "/HWUserData";
            } else {
                return "/data/HWUserData";
            }
        }
    }

    // this method is used to get root path of system/sdcard
    private String getICSStroagePath(boolean flag) {
        String ICSStroagePath = null;
        if (IS_MORE_3VERSION) {
            StorageVolume[] sv = mStorageManager.getVolumeList();
            for (int i = 0; i < sv.length; i++) {
                // Matches volumes whose isEmulated() equals flag: true returns the first emulated
                // volume with a non-null path, false the first non-emulated one; with no match,
                // null is returned.
                if ((sv[i].isEmulated() && flag) || (!sv[i].isEmulated() && !flag)) {
                    ICSStroagePath = sv[i].getPath();
                    if (ICSStroagePath != null)
                        return ICSStroagePath;
                }
            }
        }
        return ICSStroagePath;
    }
}
