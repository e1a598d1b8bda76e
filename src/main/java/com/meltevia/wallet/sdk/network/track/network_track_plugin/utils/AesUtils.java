package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.util.Base64;

import com.elvishew.xlog.XLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * AES/ECB/PKCS5Padding with the key's UTF-8 bytes, as Base64 without line breaks; "" on
     * failure, such as a key that is not 16, 24 or 32 bytes long.
     */
    public static String encryptToBase64(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            XLog.e(e);
        }
        return "";
    }
}
