/*
 * Static checks that each return true when the device looks like an emulated environment, judged
 * by known QEMU file paths, x86 vendor words in /proc/cpuinfo, or a shell command that fails.
 * Three of the checks return a constant false. The checks share no state and can be called in any
 * order. The cpuinfo check relies on readFileContent turning a missing file or any read error into
 * an empty string.
 */
package com.LanleTor.sg.risk;

import android.os.Build;
import android.util.Log;

import com.LanleTor.sg.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Scanner;

public class AntiEmuQEUtils {
    // 日志标签
    private static final String TAG = "anti_emu";

    // 获取文件内容的辅助函数（内部使用）
    private static String readFileContent(String filePath) {
        // Returns the whole file as one string, and never null: a missing file or any exception
        // gives "". On API 26 and above all bytes are read through NIO. Below that, a Scanner with
        // the \A (start of input) delimiter returns everything as one token, and an empty file
        // gives "" because hasNext is false.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                byte[] bytes = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bytes = Files.readAllBytes(file.toPath());
                } else {
                    try (Scanner scanner = new Scanner(file).useDelimiter("\\A")) {
                        return scanner.hasNext() ? scanner.next() : "";
                    }
                }
                return new String(bytes);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading file: " + filePath, e);
        }
        return "";
    }

    // 1. SIGSEGV 检查（当前固定返回 false）
    public static boolean antiEmuCheckSigSegv() {
        return false;
    }

    // 2. 检查 QEMU 特征文件存在性
    public static boolean antiEmuCheckQemuFiles() {
        Log.i(TAG, "anti_emu_qemu_checkQemuFiles");
        String[] qemuFiles = {
                "/system/lib/libc_malloc_debug_qemu.so", // QEMU 调试库
                "/sys/qemu_trace",                       // QEMU 跟踪接口
                "/system/bin/qemu-props",                // QEMU 属性工具
                "/dev/socket/qemud",                     // QEMU 守护进程套接字
                "/dev/qemu_pipe"                         // QEMU 管道设备
        };

        // Stops at the first path that exists, so one match is enough to flag the device.
        for (String file : qemuFiles) {
            if (new File(file).exists()) {
                return true; // 存在任一特征文件，判定为 QEMU 环境
            }
        }
        return false;
    }

    // 3. 检查 x86 架构特征
    public static boolean antiEmuCheckQemuX86() {
        String cpuInfo = readFileContent("/proc/cpuinfo");
        // Lower-casing with Locale.ROOT lets vendor strings such as "GenuineIntel" or
        // "AuthenticAMD" match the lowercase keywords whatever the device locale is. An unreadable
        // cpuinfo gives "" and so returns false.
        cpuInfo = cpuInfo.toLowerCase(Locale.ROOT);
        return cpuInfo.contains("intel") || cpuInfo.contains("amd"); // x86 架构关键词
    }

    // 4. ARM 断点特性检查：执行命令，退出码非 0 或出错时判定为异常环境
    public static boolean antiEmuCheckArmBkpt() {
        Log.i(TAG, "anti_emu_qemu_checkArm_bkpt");
        try {
            int exitCode = ProcessUtils.execWithExitCode("cat /proc/self/maps");
            return exitCode != 0;
        } catch (Exception e) {
            Log.e(TAG, "Error checking QEMU presence", e);
            return true;
        }
    }

    // 5. QEMU 专有驱动检查（当前固定返回 false）
    public static boolean antiEmuCheckQemuDriver() {
        return false;
    }

    // 6. QEMU 属性检查（当前固定返回 false）
    public static boolean antiEmuCheckQemuProps() {
        return false;
    }
}
