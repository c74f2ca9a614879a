/*
 * Tests the draft-picking dialog opened from one or more receipt bills through the recBillId
 * parameter. setUp seeds an org, a currency and a 500 receipt bill. draft() stores registered
 * receivable drafts in that org and currency. The first test checks the totals and labels on open
 * and which drafts the F7 offers. The second checks confirm's validation and the data it returns.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class RecBillSelectDraftEditTest {
    private DynamicObject org;
    private DynamicObject cny;
    private Object recBill;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币");
        recBill = Host.add("cas_recbill", "org", org.getPkValue(), "currency", cny.getPkValue(), "actrecamt", 500).getPkValue();
    }

    /**
     * It returns the whole object because tests need both the pk and the object; extra pairs are
     * appended after the defaults.
     */
    private DynamicObject draft(int amount, Object... more) {
        List<Object> fields = new java.util.ArrayList<>(Arrays.asList("company", org.getPkValue(), "currency", cny.getPkValue(),
                "rptype", "receivebill", "draftbillstatus", "registered", "availableamount", amount));
        fields.addAll(Arrays.asList(more));
        return Host.add("cdm_draftbillf7", fields.toArray());
    }

    private static FormView open(Object recBillId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_recbillselectdraft");
        parameter.setCustomParam("recBillId", recBillId);
        return Host.open(parameter, null);
    }

    @Test
    void thePickerOffersTheReceiptsDraftsUpToItsAmount() {
        // Only this draft is offered: 600 exceeds the 500 receipt, the 200 one is already
        // endorse-paid, and the 100 one is in paid status.
        DynamicObject fits = draft(300);
        draft(600);
        draft(200, "isendorsepay", true);
        draft(100, "draftbillstatus", "paid");
        FormView view = open(recBill);
        // compareTo ignores BigDecimal scale, so 500 and 500.00 count as equal.
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) view.getModel().getValue("casrecamounttotal")));
        assertEquals("收款处理合计金额：", view.getModel().getValue("textfield1"));
        assertEquals("票面合计金额：", view.getModel().getValue("textfield11"));
        assertEquals(Collections.singletonList(fits.getPkValue()),
                view.f7("draftbill", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        ListShowParameter picker = (ListShowParameter) view.shownForms().get(0);
        assertEquals("票据", picker.getCaption());
        assertEquals("rec", picker.getCustomParam("source"));
        assertTrue(picker.isMultiSelect());

        Object second = Host.add("cas_recbill", "org", org.getPkValue(), "currency", cny.getPkValue(), "actrecamt", 100).getPkValue();
        // Two bills are passed as a JSON array, so the total becomes 500 + 100 = 600, and the
        // picker then allows a single selection only.
        FormView two = open(JSONArray.parseArray("[" + recBill + "," + second + "]"));
        assertEquals(0, new BigDecimal(600).compareTo((BigDecimal) two.getModel().getValue("casrecamounttotal")));
        two.f7("draftbill", 0);
        assertFalse(((ListShowParameter) two.shownForms().get(0)).isMultiSelect());
    }

    @Test
    void confirmNeedsMatchingAmountsAndFreeDrafts() {
        DynamicObject a = draft(200);
        DynamicObject b = draft(300);
        DynamicObject endorsed = draft(300, "isendorsepay", true);
        FormView view = open(recBill);
        // Picking a alone sets totalamount to 200, which differs from 500, so confirm fails.
        view.edit("draftbill", new Object[]{a.getPkValue()});
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) view.getModel().getValue("totalamount")));
        assertFalse(view.operate("confirmop").isSuccess());
        // a plus endorsed makes 500, but endorsed is referenced; shown() keeps both messages, the
        // amount error from the first confirm and the referenced error from this one.
        view.edit("draftbill", new Object[]{a.getPkValue(), endorsed.getPkValue()});
        assertFalse(view.operate("confirmop").isSuccess());
        assertEquals(Arrays.asList("error:确认收款的票面金额合计金额必须与收款处理合计金额相等。", "error:票据已被引用，不能进行操作"), view.shown());

        // a plus b is 200 + 300 = 500 with both drafts free, so confirm returns the bill id and
        // draft ids in selection order and closes.
        view.edit("draftbill", new Object[]{a.getPkValue(), b.getPkValue()});
        view.operate("confirmop");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(recBill, returned.get("recBillId"));
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), returned.get("draftBillIdList"));
        assertTrue(view.isClosed());
    }
}
