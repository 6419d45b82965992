-- Other apps' tables, test data only (entity e = table t_e, property p = column fp, reference = BIGINT with the entity as comment)
CREATE TABLE IF NOT EXISTS t_pom_mftorder (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(1) DEFAULT 'C',
    forg BIGINT COMMENT 'bos_org');
CREATE TABLE IF NOT EXISTS t_pom_mftorder_treeentryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fpid BIGINT DEFAULT 0,
    fmaterial BIGINT COMMENT 'bd_material', fqty DECIMAL(23, 10), fbaseqty DECIMAL(23, 10), fbizstatus VARCHAR(1) DEFAULT 'A',
    fbeginbookdate TIMESTAMP, fclosebookdate TIMESTAMP, fbom BIGINT COMMENT 'pdm_mftbom', fprocessroute BIGINT COMMENT 'pdm_route',
    frptbaseqty DECIMAL(23, 10), fplanner BIGINT COMMENT 'bd_operator');
CREATE TABLE IF NOT EXISTS t_pom_mftstock (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), forderentryid BIGINT, fbeginbookdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pom_mftstock_stockentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fmaterial BIGINT COMMENT 'bd_material', fqtynumerator DECIMAL(23, 10), fqtydenominator DECIMAL(23, 10), fuseqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_pom_xmftstock (fid BIGINT PRIMARY KEY, forderentryid BIGINT, fbeginbookdate TIMESTAMP);
-- report bills
CREATE TABLE IF NOT EXISTS t_pom_mftorderreport (fid BIGINT PRIMARY KEY, fbookdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pom_mftorderreport_sumentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fmatertype VARCHAR(1),
    fmanufactureentryid BIGINT COMMENT 'pom_mftorder.treeentryentity', fmftentryid VARCHAR(50), fmanufacturenun VARCHAR(50));
-- BOM, process route, inventory; t_badmat_mftorder is an order entity whose material is no id (failed BOM lookup)
CREATE TABLE IF NOT EXISTS t_pdm_mftbom (fid BIGINT PRIMARY KEY, fmaterial BIGINT COMMENT 'bd_material', fcreateorg BIGINT COMMENT 'bos_org',
    fbillstatus VARCHAR(1), fenable VARCHAR(1), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pdm_route (fid BIGINT PRIMARY KEY, fmaterial BIGINT COMMENT 'bd_material', fcreateorg BIGINT COMMENT 'bos_org',
    fbillstatus VARCHAR(1), fenable VARCHAR(1), fprocesstype VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_im_inventory (fid BIGINT PRIMARY KEY, forg BIGINT COMMENT 'bos_org', fmaterial BIGINT COMMENT 'bd_material',
    fbaseqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_badmat_mftorder (fid BIGINT PRIMARY KEY, forg BIGINT);
CREATE TABLE IF NOT EXISTS t_badmat_mftorder_treeentryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fmaterial VARCHAR(20), fbom BIGINT);
-- report bills (charge-off), direct-send target bill
CREATE TABLE IF NOT EXISTS t_sfc_processreportbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(1) DEFAULT 'A',
    fischargeoff BOOLEAN DEFAULT FALSE, freason VARCHAR(255), fcadate TIMESTAMP, fcabookdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sfc_processreportbill_sumentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fqty DECIMAL(23, 10), fprocessentryid BIGINT, fischargeoffed BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_prop_mftorderreport AS SELECT * FROM t_sfc_processreportbill WITH NO DATA;
CREATE TABLE IF NOT EXISTS t_prop_mftorderreport_sumentry AS SELECT * FROM t_sfc_processreportbill_sumentry WITH NO DATA;
CREATE TABLE IF NOT EXISTS t_im_directdelbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_im_directdelbill_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fmaterial BIGINT COMMENT 'bd_material', fuseqty DECIMAL(23, 10));

-- project material requirement offset (bill with project/material rows, requirements)
CREATE TABLE IF NOT EXISTS t_pmts_offsetbill (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_pmts_offsetbill_entryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fproject BIGINT, fmaterial BIGINT, fbaseqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_pmts_projmatreq (fid BIGINT PRIMARY KEY, fproject BIGINT, fmaterial BIGINT,
    fqty DECIMAL(23, 10), foffsetqty DECIMAL(23, 10) DEFAULT 0);
-- replace plan on BOM and stock rows
CREATE TABLE IF NOT EXISTS t_pdm_mftbom_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fmaterial BIGINT COMMENT 'bd_material', freplaceplan BIGINT COMMENT 'mpdm_replaceplan');
ALTER TABLE t_pom_mftstock_stockentry ADD COLUMN IF NOT EXISTS freplaceplan BIGINT COMMENT 'mpdm_replaceplan';
