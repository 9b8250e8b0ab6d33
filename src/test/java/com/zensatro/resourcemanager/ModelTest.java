/*
 * Checks the model and util parsers on small inputs built in memory or written to a temporary
 * folder. It covers Version ordering, equality and hashing, a .lang file read by LangConfig into
 * resource folders and modes, and the error codes and lookups of FilesTxtParser and
 * ResourcesTxtParser. Each test builds its input and asserts on the parsed result, so no server or
 * service is involved.
 */
package com.zensatro.resourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zensatro.resourcemanager.model.FilesTxtParser;
import com.zensatro.resourcemanager.model.LangConfig;
import com.zensatro.resourcemanager.model.ResourcesTxtParser;
import com.zensatro.resourcemanager.util.Version;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

public class ModelTest extends TestBase {

    /**
     * Wraps text as a UTF-8 stream, so the parsers can be fed input without a file on disk.
     */
    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(new Version("1.0").compareTo(new Version("1.5")) < 0);
        assertTrue(new Version("1.5").compareTo(new Version("2.1")) < 0);
        // 9 and 10 are compared as numbers, not as text, so 1.9 sorts first.
        assertTrue(new Version("1.9").compareTo(new Version("1.10")) < 0);
        assertEquals(new Version("1"), new Version("1.0"));
        // "1" has parts [1] and "1.0" has parts [1, 0]; with the trailing zero dropped, both hash
        // to 31 * 1 + 1 = 32.
        assertEquals(new Version("1").hashCode(), new Version("1.0").hashCode());
        // The second part is 1 in one and 10 in the other, so the two differ even though they are
        // equal as decimals.
        assertFalse(new Version("1.1").equals(new Version("1.10")));
        assertEquals("1.0", new Version("1.0").toString());
        assertTrue(new Version().compareTo(new Version("0.1")) < 0);
        // "tmp" has no leading digits, so its single part counts as 0 and it sorts below 1.0.
        assertTrue(new Version("tmp").compareTo(new Version("1.0")) < 0);
    }

    @Test
    public void langConfigReadsDirectoriesAndModes() throws Exception {
        File dir = tmp.newFolder("lang");
        // Comment lines, blank and whitespace-only lines, indented AddResDir keywords and a key
        // with no value are mixed in; the assertions below show which lines take effect.
        write(new File(dir, "xx_XX.lang"), "; comment\n# comment\nLanguage-Name: xx_XX\n"
                + "AddResDir top\n  AddResDir lib/yy\n\t AddResDir .\n\n"
                + "Name: one\n; comment\ndefault_mode: true\nsmart_space: 1\nmid_line: no\nResult-Item-Type: Word\n"
                + "baseline_ratio: 0.5\nbox_nb_portrait: 3\norientation: RTL\nSetSpeedQualityCompromise 70\nfake_dot:\n   \n"
                + "AddResource a.res\n\n"
                + "Name: two\nAddResource b.res\n", false);
        LangConfig config = new LangConfig(dir.getPath(), "xx_XX");

        // Of the three AddResDir lines, the test expects two directories: yy first, then xx_XX.
        assertEquals(2, config.getResourceDir().size());
        assertEquals("yy", config.getResourceDir().get(0).name());
        assertEquals("xx_XX", config.getResourceDir().get(1).name());
        // The last mode ends with the file.
        assertEquals(2, config.getLangModes().size());
        assertEquals("b.res", config.getLangModes().get(1).resourceList().get(0).name());
        LangConfig.LangMode mode = config.getLangModes().get(0);
        assertEquals("one", mode.getRefModeName());
        assertTrue(mode.isDefaultMode());
        // The flags are given as true, 1 and no; the first two read as set and the last as clear.
        assertTrue(mode.bSmartSpace());
        assertFalse(mode.bShowMidLine());
        assertEquals(LangConfig.CANDIDATE_WORD, mode.candidateMode());
        assertEquals(0.5f, mode.baselineRatio(), 0);
        assertEquals(3, mode.boxNbPort());
        assertTrue(mode.isRTL());
        // SetSpeedQualityCompromise takes its value after a space, not a colon.
        assertEquals(Integer.valueOf(70), mode.speedQualityCompromise());
        assertEquals("a.res", mode.resourceList().get(0).name());
    }

    @Test
    public void parsersReportTheirErrors() throws Exception {
        assertEquals(FilesTxtParser.ERROR_FILE_IS_EMPTY, new FilesTxtParser(text("")).getError());
        assertEquals(FilesTxtParser.ERROR_FILE_NOT_FOUND, new FilesTxtParser(new File(local, "none").getPath()).getError());
        // A size column that is not a number gives ERROR_INVALID_SIZE.
        assertEquals(FilesTxtParser.ERROR_INVALID_SIZE, new FilesTxtParser(text("a\tmd5\tbig\n")).getError());
        // A blank line between rows gives ERROR_INVALID_FILE_FORMAT rather than being skipped.
        assertEquals(FilesTxtParser.ERROR_INVALID_FILE_FORMAT, new FilesTxtParser(text("a\tmd5\t1\n\nb\tmd5\t2\n")).getError());
        FilesTxtParser files = new FilesTxtParser(text("a\tmd5\t12\n"));
        assertFalse(files.hasFailed());
        assertEquals(12, files.getSize("a"));

        assertEquals(ResourcesTxtParser.ERROR_FILE_IS_EMPTY, new ResourcesTxtParser(text("")).getError());
        // A null path is reported with the same code as a missing file.
        assertEquals(ResourcesTxtParser.ERROR_FILE_NOT_FOUND, new ResourcesTxtParser((String) null).getError());
        assertEquals(ResourcesTxtParser.ERROR_FILE_NOT_FOUND, new ResourcesTxtParser(new File(local, "none").getPath()).getError());
        // A trailing blank line after the rows is expected to end in ERROR_IO_EXCEPTION.
        assertEquals(ResourcesTxtParser.ERROR_IO_EXCEPTION, new ResourcesTxtParser(text("1.0\n7\nen_US\tabc\n\n")).getError());
        // The second line has to be a number; "soon" gives ERROR_INVALID_DELAY.
        assertEquals(ResourcesTxtParser.ERROR_INVALID_DELAY, new ResourcesTxtParser(text("1.0\nsoon\n")).getError());
        ResourcesTxtParser resources = new ResourcesTxtParser(text("1.2\n7\nen_US\tabc\n"));
        assertFalse(resources.failed());
        assertEquals(new Version("1.2"), resources.getVersion());
        // A row maps a language name to its md5; a name with no row gives null.
        assertEquals("abc", resources.getMd5("en_US"));
        assertNull(resources.getMd5("fr_FR"));
    }
}
