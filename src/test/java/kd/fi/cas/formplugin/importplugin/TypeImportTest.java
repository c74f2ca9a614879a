/*
 * Tests importing payment and receiving types, where a boolean settlement flag and a business type
 * are required. A row is saved only when the flag is present and boolean and the business type is
 * filled. run parses each JSON string into a row and imports them all in default mode as new
 * records. Logs are keyed by 1-based row position.
 */
package kd.fi.cas.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stubs.host.Host;
import stubs.host.Imports;

class TypeImportTest {
    /**
     * Every run imports as new records.
     */
    private static final Map<String, Object> NEW = Collections.singletonMap("importtype", "new");

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    private static Imports.Result run(String entity, String... rows) {
        JSONObject[] data = new JSONObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            data[i] = JSON.parseObject(rows[i]);
        }
        return Host.importData(entity, "default", NEW, data);
    }

    @Test
    void aPaymentTypeWithAFalseFlagAndABizTypeIsSavedAndAMissingFieldRefusesTheRow() {
        // P2 lacks the flag, and P3 has the flag but an empty business type. Each missing field is
        // named in its row's log.
        Imports.Result result = run("cas_paymenttype", "{number:'P1', ispartpayment:false, biztype:'pay'}",
                "{number:'P2', biztype:''}", "{number:'P3', ispartpayment:true, biztype:''}");
        assertEquals(1, result.saved.size());
        assertEquals(Collections.singletonList("数据行或者分录行存在必录项未录入：参与应付结算。"), result.logs.get(2));
        assertEquals(Collections.singletonList("数据行或者分录行存在必录项未录入：业务类型。"), result.logs.get(3));
    }

    @Test
    void aReceivingTypeNeedsItsFlagAndANonBooleanFlagLogsTheStackTrace() {
        // R2 lacks the flag. R3's flag is a string, and the import logs a stack trace naming
        // ClassCastException instead of a required-field message.
        Imports.Result result = run("cas_receivingtype", "{number:'R1', ispartreceivable:false, biztype:'rec'}",
                "{number:'R2', biztype:'rec'}", "{number:'R3', ispartreceivable:'yes', biztype:'rec'}");
        assertEquals(1, result.saved.size());
        assertEquals(Collections.singletonList("数据行或者分录行存在必录项未录入：参与应收结算。"), result.logs.get(2));
        assertTrue(result.logs.get(3).get(0).contains("ClassCastException"));
    }
}
