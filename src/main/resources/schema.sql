-- bd-mpdm-mservice 自有表（实体 e 即表 t_e，属性 p 即列 fp；引用字段为 BIGINT，注释写被引用的实体）
CREATE TABLE IF NOT EXISTS t_mpdm_agentconfig (fid BIGINT PRIMARY KEY, fuser_id VARCHAR(50), fagent VARCHAR(100),
    fconfig_type VARCHAR(100), fconfig VARCHAR);

CREATE TABLE IF NOT EXISTS t_mpdm_datainitconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    fstatus VARCHAR(1) DEFAULT 'A', fenable VARCHAR(1) DEFAULT '1', fexecstatus VARCHAR(1) DEFAULT 'A', fplugin VARCHAR(255),
    fappnum VARCHAR(50), fexeccount INT DEFAULT 0, fisthreadmode BOOLEAN DEFAULT FALSE, fexecbegintime TIMESTAMP,
    fexecendtime TIMESTAMP, fexecresult VARCHAR(255), fexecresult_tag VARCHAR);

CREATE TABLE IF NOT EXISTS t_mpdm_dtxlogcfg (fid BIGINT PRIMARY KEY, fbizentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_mpdm_dtxlogcfg_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fformula_tag VARCHAR);

CREATE TABLE IF NOT EXISTS t_mpdm_pmroffset (fid BIGINT PRIMARY KEY, fbizentity VARCHAR(100), fforwardop VARCHAR(50),
    fbackwardop VARCHAR(50), fissync BOOLEAN DEFAULT FALSE, flogentity VARCHAR(100), fentrykey VARCHAR(100),
    freqentity VARCHAR(100), fenable VARCHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_mpdm_pmroffsetlog (fid BIGINT PRIMARY KEY, fbizform VARCHAR(100), fbizbillid BIGINT,
    fbizbillno VARCHAR(100), fbizoptime TIMESTAMP, fbizreoptime TIMESTAMP, ftimes INT DEFAULT 0, floginfo VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_mpdm_pmroffsetlog_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, freqid BIGINT,
    fqty DECIMAL(23, 10));

CREATE TABLE IF NOT EXISTS t_mpdm_materialplan (fid BIGINT PRIMARY KEY, fmaterial BIGINT COMMENT 'bd_material',
    fcreateorg BIGINT COMMENT 'bos_org', fmaterialattr VARCHAR(10), fsupplynetwork BIGINT COMMENT 'mpdm_supplynetwork',
    fplanner BIGINT COMMENT 'bd_operator', fplandept BIGINT COMMENT 'bos_adminorg', fsupplier BIGINT COMMENT 'bd_supplier',
    fsupplyorg BIGINT COMMENT 'bos_org', finwarehouse BIGINT COMMENT 'bd_warehouse');

CREATE TABLE IF NOT EXISTS t_mpdm_transactproduct (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    fenable VARCHAR(1) DEFAULT '1', fplanner BIGINT COMMENT 'bd_operator');

CREATE TABLE IF NOT EXISTS t_mpdm_replaceplan (fid BIGINT PRIMARY KEY, fcreateorg BIGINT COMMENT 'bos_org',
    fbiztype VARCHAR(50), fenable VARCHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_mpdm_replaceplan_entryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fmaterial BIGINT COMMENT 'bd_material', freplacematerial BIGINT COMMENT 'bd_material', freplacerate DECIMAL(23, 10));

CREATE TABLE IF NOT EXISTS t_mpdm_calendar (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_mpdm_calendar_dayentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdate TIMESTAMP,
    fdatetype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_mpdm_calendarset (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_mpdm_calendarset_dayentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdate TIMESTAMP,
    fdatetype VARCHAR(10));
