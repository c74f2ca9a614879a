/*
 * Tests the digital pay bill form. A new bill defaults to WALLETUP, takes the one enabled DCEP
 * settlement type and makes the login org the payee. For WALLETUP the payer must be an ordinary
 * account, and the payee becomes the wallet linked to it. For WALLETESSAY the payer must be a
 * wallet, and the payee becomes its linked settlement account. An account of the wrong kind is
 * cleared.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillDcepEditTest {
    private DynamicObject org;
    private DynamicObject dcep;
    private DynamicObject icbc;
    private DynamicObject ordinary;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Host.add("bos_org", "name", "总公司");
        // Logging in with this org makes it the payee of a new bill.
        Host.login(1L, (Long) org.getPkValue());
        // A disabled DCEP type and a BANK type are added so the settlement picker must leave both
        // out.
        Host.add("bd_settlementtype", "name", "停用数币", "enable", "0", "settlementtype", SettleMentTypeEnum.DCEP.getValue());
        dcep = Host.add("bd_settlementtype", "name", "数字人民币", "enable", "1", "settlementtype", SettleMentTypeEnum.DCEP.getValue());
        Host.add("bd_settlementtype", "name", "电汇", "enable", "1", "settlementtype", "BANK");
        icbc = Host.add("bd_finorginfo", "name", "工商银行", "union_number", "102100099996", "provincetxt", "北京", "citytxt", "北京");
        // ordinary is a non-electronic account that the wallets below link to.
        ordinary = account("6222020012", "0");
    }

    /**
     * Adds a normal-status account of the login org at icbc with the given number and
     * iselecpayment flag. Any extra name/value pairs are appended after the fixed ones.
     */
    private DynamicObject account(String number, String elec, Object... more) {
        java.util.List<Object> fields = new java.util.ArrayList<>(Arrays.asList("bankaccountnumber", number, "acctname", "总公司",
                "iselecpayment", elec, "acctstatus", "normal", "org", org.getPkValue(), "bank", icbc.getPkValue()));
        fields.addAll(Arrays.asList(more));
        return Host.add("bd_accountbanks", fields.toArray());
    }

    @Test
    void aNewDigitalPayBillPaysItsOwnOrg() {
        FormView view = Host.open("cas_dceppaybill");
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(PayBusinessTypeEnum.WALLETUP.getValue(), data.get("businesstype"));
        assertEquals(dcep.getPkValue(), data.getDynamicObject("settletype").getPkValue());
        assertEquals(org.getPkValue(), data.get("payee"));
        // The payee is stored as the org key with form id bos_org, and the org name is written to
        // both name fields.
        assertEquals(Arrays.asList("总公司", "bos_org", "总公司"), Arrays.asList(data.get("payeename"), data.get("payeeformid"), data.get("payeenamev")));
        // This form offers only two business types, not the three offered on cas_paybill.
        assertEquals(Arrays.asList(PayBusinessTypeEnum.WALLETUP.getValue(), PayBusinessTypeEnum.WALLETESSAY.getValue()),
                ((ComboEdit) view.getControl("businesstype")).getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        // Only the enabled DCEP settlement type is offered.
        assertEquals(Collections.singletonList(dcep.getPkValue()),
                view.f7("settletype", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void aWalletTopUpPaysTheWalletOfTheChosenAccount() {
        // The wallet's relatedsettleacct lists ordinary, so choosing ordinary as payer finds this
        // wallet.
        DynamicObject wallet = account("0001000200", "1", "relatedsettleacct", new Object[]{ordinary.getPkValue()});
        FormView view = Host.open("cas_dceppaybill");
        view.edit("payeracctbank", ordinary.getPkValue());
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(wallet.getPkValue(), data.get("payeeacctbank"));
        // The payee fields come from the wallet and its bank: the number, bank name, union number,
        // account name and province.
        assertEquals(Arrays.asList("0001000200", "工商银行", "102100099996", "总公司", "北京"), Arrays.asList(data.get("payeebanknum"),
                data.get("payeebankname"), data.get("recbanknumber"), data.get("recaccbankname"), data.get("recprovince")));
        // For a top-up, institutioncode is the bank's union number.
        assertEquals("102100099996", data.get("institutioncode"));
        // The display splits the number into groups of four, so 0001000200 shows as 0001 0002 00.
        assertEquals("0001 0002 00", ((Label) view.getControl("payeebanknumv")).getText());

        // Under WALLETUP a wallet cannot be the payer, so the field is cleared.
        view.edit("payeracctbank", wallet.getPkValue());
        assertNull(data.get("payeracctbank"));
    }

    @Test
    void aWalletTailPaysTheOneLinkedSettlementAccount() {
        DynamicObject wallet = account("0001000200", "1", "relatedsettleacct", new Object[]{ordinary.getPkValue()});
        FormView view = Host.open("cas_dceppaybill");
        view.edit("businesstype", PayBusinessTypeEnum.WALLETESSAY.getValue());
        view.edit("payeracctbank", wallet.getPkValue());
        DynamicObject data = view.getModel().getDataEntity();
        // Here the wallet pays its one linked settlement account, and institutionname takes the
        // bank name.
        assertEquals(ordinary.getPkValue(), data.get("payeeacctbank"));
        assertEquals("工商银行", data.get("institutionname"));
        // Under WALLETESSAY an ordinary account cannot be the payer.
        view.edit("payeracctbank", ordinary.getPkValue());
        assertNull(data.get("payeracctbank"));
    }

    @Test
    void changingPayerOrPayeeNeedsABusinessType() {
        FormView view = Host.open("cas_dceppaybill");
        // With the business type cleared, changepayee shows an error instead of acting.
        view.edit("businesstype", null);
        view.click("changepayee");
        assertEquals(Collections.singletonList("error:请先选择业务类型。"), view.shown());
    }
}
