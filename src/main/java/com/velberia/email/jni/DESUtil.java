package com.velberia.email.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding), Base64 encoded. The key is made at random on first use and kept in
 * the app's private preferences, so no copy of the app holds it.
 */
public class DESUtil {
    private static final String KEY_PREFS = "des_key";

    /**
     * Returns null when the text can't be encrypted.
     */
    public static String encode(Context context, String text) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
            String key = prefs.getString(KEY_PREFS, null);
            if (key == null) {
                byte[] random = new byte[DESKeySpec.DES_KEY_LEN];
                new SecureRandom().nextBytes(random);
                key = Base64.encodeToString(random, Base64.NO_WRAP);
                prefs.edit().putString(KEY_PREFS, key).apply();
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(Base64.decode(key, Base64.NO_WRAP))));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
