package kd.fi.cas.formplugin;

/**
 * @Description 现金日记账报表
 */
public class CashJournalListDataRpt extends JournalBaseListDataRpt {

    /**
     * Type "1" and the accountcash property make the shared journal report work on cash journals.
     */
    public CashJournalListDataRpt() {
        // orderBys stays null, so rows sort by org and then bookdate.
        this.journalEntity = "cas_cashjournal";
        this.acctPropertyName = "accountcash";
        this.type = "1";
    }
}
