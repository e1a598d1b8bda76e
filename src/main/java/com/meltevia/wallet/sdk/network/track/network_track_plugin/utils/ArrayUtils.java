package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
    public static List<Long> toLongList(long[] array) {
        List<Long> list = new ArrayList<>();
        if (array != null) {
            for (long value : array) {
                list.add(value);
            }
        }
        return list;
    }
}
