/*
 * Opens the agent-pay bill picker list and checks its columns: the keys in a fixed order, plus the
 * amount column's caption, sequence, visibility value, filter flag and tip.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class AgentCoreBillF7ListPluginTest {

    @Test
    void thePickerShowsTheBillsFieldsInItsOwnOrder() {
        Host.reset();
        Host.login(1L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("cas_agentpaybillf7");
        parameter.setBillFormId("cas_agentpaybill");
        ListView picker = (ListView) Host.open(parameter, null);
        assertEquals(Arrays.asList("billno", "payeracctbank.bankaccountnumber", "bizdate", "org", "payerbank", "currency", "e_amount", "payeetype", "payeename",
                "payeeacctbank", "payeebankname", "recprovince", "reccity", "e_remark"),
                picker.columns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        // Index 6 is e_amount in the key list above, and its seq, 6, equals that index.
        ListColumn amount = (ListColumn) picker.columns().get(6);
        // The visibility is compared as the number 11, not as a boolean.
        assertEquals(Arrays.asList("金额", 6, 11, true), Arrays.asList(amount.getCaption().getLocaleValue(), amount.getSeq(),
                amount.getVisible(), amount.isColumnFilter()));
        assertEquals("代发单加密处理时，分录金额显示为空。", amount.getCtlTips().getContent().getLocaleValue());
        // Column 4, payerbank, likewise has seq 4.
        assertEquals(4, ((ListColumn) picker.columns().get(4)).getSeq());
    }
}
