/*
 * Writes a string to a file on external storage, reporting success as a boolean rather than
 * throwing.
 */
package com.open.applis11;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helper {
    public static boolean canWriteOnExternalStorage() {

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            return true;
        }

        return false;
    }

    /**
     * Returns true only when storage is mounted and both the write and the close succeed. An
     * existing file is deleted first, and the string is encoded in the platform default charset.
     * Open or write errors are logged and yield false.
     */
    public final static boolean writeToFile(File foutput, String sbuffer) {
        if (canWriteOnExternalStorage()) {
            if (foutput.exists()) {
                foutput.delete();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(foutput);
                try {
                    out.write(sbuffer.getBytes());
                    out.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return false;

    }

}
