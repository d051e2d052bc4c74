/*
 * JUnit 5 tests pinning four rules: how AlertKind reads a mark, when TpsGate fires and rearms,
 * that EffDeleteLog.idFrom takes a bare id or a link, and that LogFileResolver stays inside the
 * logs folder.
 */
package org.valvino.skript;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valvino.core.LogFileResolver;
import org.valvino.core.LogFileResolver.ResolveException;

/** The rules the jobs rest on. */
class RulesTest {

    @Test
    void alertKindSplitsTheMark() {
        assertEquals("tps", AlertKind.event(11));
        assertEquals("error", AlertKind.level(11));
        assertNull(AlertKind.level(16));
        assertEquals("error", AlertKind.defaultLevel(AlertKind.event(16)));
    }

    @Test
    void tpsGateFiresOnceAndRearmsAFullPointAbove() {
        // With 15 given: 14.8 fires, 14.0 stays quiet because the gate is already down, 15.5 does
        // not rearm it so 14.9 stays quiet too, and 16.0 rearms it so the next 14.9 fires again.
        TpsGate gate = new TpsGate(15);
        assertTrue(gate.drops(14.8));
        assertFalse(gate.drops(14.0));
        assertFalse(gate.drops(15.5));
        assertFalse(gate.drops(14.9));
        assertFalse(gate.drops(16.0));
        assertTrue(gate.drops(14.9));
    }

    @Test
    void idFromTakesAnIdOrALink() {
        assertEquals("Ab3dEf9", EffDeleteLog.idFrom("Ab3dEf9"));
        assertEquals("Ab3dEf9", EffDeleteLog.idFrom("https://valvino.org/Ab3dEf9/?raw=1"));
    }

    @Test
    void resolverKeepsToTheLogsFolder(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("latest.log"), "");
        Files.writeString(dir.resolve("old.log"), "");
        File logs = dir.toFile();
        assertEquals(new File(logs, "latest.log"), LogFileResolver.resolve(logs, null));
        assertEquals(new File(logs, "old.log"), LogFileResolver.resolve(logs, "old.log"));
        assertThrows(ResolveException.class, () -> LogFileResolver.resolve(logs, "gone.log"));
        // This path normalizes to latest.log in the folder's parent, outside the logs folder, so
        // it must be refused.
        assertThrows(ResolveException.class, () -> LogFileResolver.resolve(logs, "../x/../latest.log"));
    }
}
