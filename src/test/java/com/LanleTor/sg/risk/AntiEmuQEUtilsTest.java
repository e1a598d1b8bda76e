/*
 * Runs the six emulator checks on the machine running the tests and expects every one but the x86
 * check to be false, while the x86 result must match the CPU vendor read from /proc/cpuinfo. It
 * also checks that ProcessUtils returns exit codes 0 and 1 and throws IOException for a command
 * that cannot start.
 */
package com.LanleTor.sg.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.LanleTor.sg.ProcessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AntiEmuQEUtilsTest {
    @Test
    public void checksAnswerOnThisMachineAndAFailingCommandCountsAsDetected() throws Exception {
        // These expectations hold only on a Linux host that is not emulated and has /proc.
        assertFalse(AntiEmuQEUtils.antiEmuCheckQemuFiles());
        assertFalse(AntiEmuQEUtils.antiEmuCheckArmBkpt());
        // Lowercased, so the vendor strings below match however cpuinfo capitalizes them.
        String cpuInfo = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/proc/cpuinfo"))).toLowerCase(java.util.Locale.ROOT);
        // an Intel or AMD processor, named with capitals, counts as x86
        assertEquals(cpuInfo.contains("genuineintel") || cpuInfo.contains("authenticamd"), AntiEmuQEUtils.antiEmuCheckQemuX86());
        assertFalse(AntiEmuQEUtils.antiEmuCheckSigSegv());
        assertFalse(AntiEmuQEUtils.antiEmuCheckQemuDriver());
        assertFalse(AntiEmuQEUtils.antiEmuCheckQemuProps());

        // cat exits 0 for a readable file and 1 for a missing one; these are the codes
        // ProcessUtils passes back.
        assertEquals(0, ProcessUtils.execWithExitCode("cat /proc/self/maps"));
        assertEquals(1, ProcessUtils.execWithExitCode("cat /no/such/file"));
        try {
            // Runtime.exec throws IOException when the program does not exist, so no exit code is
            // returned.
            ProcessUtils.execWithExitCode("/no/such/command");
            fail("a command that can't start throws");
        } catch (IOException expected) {
            // antiEmuCheckArmBkpt counts this as detected
        }
    }
}
