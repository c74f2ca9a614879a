-- Tables of the cash-management module that its code reads and writes by SQL.
-- The cashier initialisation's imported cash and bank balances, by import batch and entry row.
CREATE TABLE T_CAS_CashMgtInitCash (fid BIGINT, fentryid BIGINT, fbatchno VARCHAR(50), faccountcashid BIGINT,
    fcurrencyid BIGINT, fyeardebit DECIMAL(23, 10), fyearcredit DECIMAL(23, 10), fbalance DECIMAL(23, 10));
CREATE TABLE T_CAS_CashMgtInitBank (fid BIGINT, fentryid BIGINT, fbatchno VARCHAR(50), faccountbankid BIGINT,
    fcurrencyid BIGINT, fjournaldebit DECIMAL(23, 10), fjournalcredit DECIMAL(23, 10), fjournalbalance DECIMAL(23, 10),
    fstatementdebit DECIMAL(23, 10), fstatementcredit DECIMAL(23, 10), fstatementbalance DECIMAL(23, 10), fequal CHAR(1));
