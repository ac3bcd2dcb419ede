/*
 * Checks three parts of JarModifyRecord: how "?" patterns match jar entry names, how omit and
 * replace answers come from a list of records, and how buildList fills a list from numbered user
 * settings. The last test writes into the shared Main.userparam after reloading it, so its keys
 * stay there until someone reloads.
 */
package lanrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.jar.JarEntry;

import org.junit.Test;

public class JarModifyRecordTest {

    @Test
    public void questionMarksMatchOneCharacterEach() {
        JarModifyRecord wild = new JarModifyRecord("snd/a?.wav", true, null, false);
        assertTrue(wild.compareToEntry(new JarEntry("snd/a1.wav")));
        // A "?" pattern also matches longer names: "snd/a1.wav.bak" begins with a match for
        // "snd/a?.wav" and is accepted.
        assertTrue(wild.compareToEntry(new JarEntry("snd/a1.wav.bak")));
        // A name shorter than the pattern never matches, because "?" needs a character to stand
        // for.
        assertFalse(wild.compareToEntry(new JarEntry("snd/a1.wa")));
        assertFalse(wild.compareToEntry(new JarEntry("snd/b1.wav")));
        // Without a "?", the longer ".bak" name is rejected, so the exact name must match.
        assertFalse(new JarModifyRecord("snd/a1.wav", true, null, false).compareToEntry(new JarEntry("snd/a1.wav.bak")));
    }

    @Test
    public void omitBeatsReplaceAndCountsAsUsed() {
        ArrayList<JarModifyRecord> jarmod = new ArrayList<JarModifyRecord>();
        jarmod.add(new JarModifyRecord("snd/a?.wav", true, null, true));
        jarmod.add(new JarModifyRecord("snd/a1.wav", true, null, false));
        JarEntry entry = new JarEntry("snd/a1.wav");
        assertTrue(JarModifyRecord.shouldOmit(entry, jarmod));
        // The expected 1 is the list position of the second, non-omitting record.
        assertEquals(1, JarModifyRecord.shouldReplace(entry, jarmod));
        assertFalse(JarModifyRecord.shouldOmit(new JarEntry("snd/b1.wav"), jarmod));
        // Only the omit query marks a record used. The second record stays unused even though
        // shouldReplace was asked about the very entry it names.
        assertTrue(jarmod.get(0).wasUsed());
        assertFalse(jarmod.get(1).wasUsed());
    }

    @Test
    public void buildListStopsAtTheFirstGap() {
        // Reloading first clears keys that other tests put into the shared settings.
        Main.userparam.load();
        Main.userparam.setProperty("7.1.name", "a.wav");
        Main.userparam.setProperty("7.2.name", "b.wav");
        // "FALSE" and "True" show that the flags are read without regard to case.
        Main.userparam.setProperty("7.2.internal", "FALSE");
        Main.userparam.setProperty("7.2.omit", "True");
        Main.userparam.setProperty("7.4.name", "d.wav");
        ArrayList<JarModifyRecord> jarmod = new ArrayList<JarModifyRecord>();
        jarmod.add(new JarModifyRecord("left over", true, null, false));
        // Records are read as "7.1", "7.2" and so on. "7.3" is missing, so "7.4" is never reached.
        // The "left over" record is dropped, which gives a size of 2.
        JarModifyRecord.buildList("7", jarmod);
        assertEquals(2, jarmod.size());
        // The first record has no internal or omit key, so it defaults to internal and kept.
        assertTrue(jarmod.get(0).isInternal());
        assertFalse(jarmod.get(0).shouldOmit());
        assertFalse(jarmod.get(1).isInternal());
        assertTrue(jarmod.get(1).shouldOmit());
    }
}
