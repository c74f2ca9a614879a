-- Stand-in for the host platform's tables that the module's SQL reads.
CREATE TABLE t_bd_accountbanks_u (fdataid BIGINT, fuseorgid BIGINT);
