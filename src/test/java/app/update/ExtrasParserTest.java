/*
 * Exercises ExtrasParser's URL and enrollment-code rules directly, with both release and
 * debuggable modes for URLs.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import extras.ExtrasParser;

import org.junit.Test;

public class ExtrasParserTest {

    @Test
    public void serverUrlRulesInDebugAndRelease() {
        // Surrounding spaces and both trailing slashes are removed before the scheme and host are
        // checked.
        assertEquals("https://h.example/base", ExtrasParser.parseServerUrl(" https://h.example/base// ", false));
        assertEquals("http://h.example:8080", ExtrasParser.parseServerUrl("http://h.example:8080/", true));
        assertNull(ExtrasParser.parseServerUrl("http://h.example:8080", false));
        assertNull(ExtrasParser.parseServerUrl("ftp://h.example", true));
        // Three slashes leave the authority empty, so getHost is null and the URL is refused.
        assertNull(ExtrasParser.parseServerUrl("https:///path", false));
        assertNull(ExtrasParser.parseServerUrl("https://h example", false));
        assertNull(ExtrasParser.parseServerUrl(null, true));
    }

    @Test
    public void enrollmentCodeRules() {
        assertEquals("AB_12-cd", ExtrasParser.parseEnrollmentCode("  AB_12-cd\n"));
        // The inner space is outside the allowed characters, so the whole code is refused rather
        // than trimmed.
        assertNull(ExtrasParser.parseEnrollmentCode("AB 12"));
        assertNull(ExtrasParser.parseEnrollmentCode(""));
        assertNull(ExtrasParser.parseEnrollmentCode(null));
    }
}
