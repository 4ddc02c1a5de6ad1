package com.velberia.lighting.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * A stable id for this installation: made once ("android" plus a random UUID), kept in a file in
 * the app's files directory and read back from there afterwards.
 */
public class Device {

    private static final String DEVICE_ID_FILE = "deviceName";

    private static String sDeviceId;

    public static synchronized String getDeviceId(Context context) throws IOException {
        if (sDeviceId == null) {
            File file = new File(context.getFilesDir(), DEVICE_ID_FILE);
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file), 128);
                try {
                    sDeviceId = reader.readLine();
                } finally {
                    reader.close();
                }
            }
            if (sDeviceId == null || sDeviceId.isEmpty()) {
                sDeviceId = "android" + UUID.randomUUID().toString().replace("-", "");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(sDeviceId.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }
        return sDeviceId;
    }
}
