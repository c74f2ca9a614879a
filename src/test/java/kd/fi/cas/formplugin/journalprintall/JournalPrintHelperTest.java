/*
 * Tests two groups of static helpers in JournalPrintHelper. The first picks the default print
 * template id from three sources in order of precedence. The second caches left-tree nodes under a
 * key tied to a page id, reads them back through a report query parameter and clears them.
 */
package kd.fi.cas.formplugin.journalprintall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import stubs.host.Host;

class JournalPrintHelperTest {
    private static final String FORM = "cas_cashjournalformrpt";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void theTemplateIsTheUsersSettingElseThePreferenceSchemesElseTheDefaultOne() {
        // With nothing stored, the result is the empty string, not null.
        assertEquals("", JournalPrintHelper.getDefaultTemplateId(FORM));
        // Each source added from here overrides the one before it. The enabled default managed
        // template gives T3, the preference scheme's defaultprinter then gives T2, and the user's
        // own setting finally gives T1.
        Host.add("bas_manageprinttpl", "billformid", FORM, "isdefault", true, "enable", true,
                "printtplid", Host.add("bos_printtpl", "id", "T3").getPkValue());
        assertEquals("T3", JournalPrintHelper.getDefaultTemplateId(FORM));
        Host.add("bos_printingscheme", "billformid", FORM, "ispreference", true, "enable", true, "defaultprinter", "T2");
        assertEquals("T2", JournalPrintHelper.getDefaultTemplateId(FORM));
        Host.add("bos_usersetting", "user", 1L, "key", FORM + "_printsetting", "value", "{\"templateid\":\"T1\"}");
        assertEquals("T1", JournalPrintHelper.getDefaultTemplateId(FORM));
    }

    @Test
    void theLeftNodesRoundTripThroughThePageIdFilterItemAndAreCleared() {
        ReportQueryParam param = new ReportQueryParam();
        // The cache key is built from the page id and kept in param, so caching and reading must
        // use the same param.
        JournalPrintHelper.setLeftNoteCacheKey("page-1", param);
        JournalPrintHelper.cacheLeftNodes(Arrays.asList(new TreeNode("", "1", "总公司"), new TreeNode("1", "11", "a"),
                new TreeNode("1", "12", "b")), param);
        // Only nodes 11 and 12 appear, each followed by %; node 1 is not in the result.
        assertEquals("11%12%", JournalPrintHelper.getLeftNodesFromCache(param));
        JournalPrintHelper.clearLeftNoteCache("page-1");
        // Once the page id's cache is cleared, reading through the same param gives null.
        assertNull(JournalPrintHelper.getLeftNodesFromCache(param));
    }
}
