/*
 * Tests two helpers: UnicodeEscaper.escape, and StreamUtil.saveToFile, whose output is read back
 * with StreamUtil.readString inside a fresh JUnit TemporaryFolder.
 */
package com.oblalor.android.lib.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void escapeTurnsCharactersAboveLatin1IntoUnicodeEscapes() {
        assertEquals("a\u00e9\\u4e2d\\u0101!", UnicodeEscaper.escape("a\u00e9\u4e2d\u0101!"));
    }

    @Test
    public void saveToFileReplacesAnExistingFileAndCreatesMissingFolders() throws Exception {
        File existing = tmp.newFile("old.txt");
        // The old content is longer than "new", so a leftover tail would show if saveToFile did
        // not truncate the file.
        Files.write(existing.toPath(), "a much longer old content".getBytes(StandardCharsets.UTF_8));
        StreamUtil.saveToFile(new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)), existing.getPath());
        assertEquals("new", StreamUtil.readString(new FileInputStream(existing)));

        // The folders a and b don't exist yet, so saveToFile has to create them.
        File nested = new File(tmp.getRoot(), "a/b/c.txt");
        StreamUtil.saveToFile(new ByteArrayInputStream("deep".getBytes(StandardCharsets.UTF_8)), nested.getPath());
        assertEquals("deep", StreamUtil.readString(new FileInputStream(nested)));
    }
}
