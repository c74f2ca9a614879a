/*
 * Holds a payee's bank account details, copied from a bank account record by createByAccountBank,
 * which is the only code that fills the fields. The getters expose them as they are, and no
 * setters exist.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收款人账户信息
 */
public class PaymentPayeeInfo {

    /**
     * Account number and holder name come from the account itself, and are null if the record has
     * no value.
     */
    private String accountNumber;
    private String payeeRecName;
    /**
     * These bank fields stay null when the account has no bank.
     */
    private String bankNumber;
    private String payeeBankName;
    private Object countryId;
    private String province;
    private String city;

    /**
     * 由银行账户带出：its number and name, and its bank's union number, name, country, province and city.
     */
    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        PaymentPayeeInfo info = new PaymentPayeeInfo();
        info.accountNumber = accountBank.getString("bankaccountnumber");
        info.payeeRecName = accountBank.getString("acctname");
        // With no bank set, only the account number and name are filled.
        DynamicObject bank = accountBank.getDynamicObject("bank");
        if (bank != null) {
            info.bankNumber = bank.getString("union_number");
            info.payeeBankName = bank.getString("name");
            DynamicObject country = bank.getDynamicObject("country");
            // Keeps only the country's primary key, or null when the bank has no country.
            info.countryId = country == null ? null : country.getPkValue();
            info.province = bank.getString("provincetxt");
            info.city = bank.getString("citytxt");
        }
        return info;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getPayeeRecName() {
        return payeeRecName;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public Object getCountryId() {
        return countryId;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
