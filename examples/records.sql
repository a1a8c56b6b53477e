-- Example data for the record tasks: schema, a source bill entity, its conversion rules to
-- collection records, a record strategy with a close condition, and records. MERGE lets the
-- script run again on a file database and reset the rows.
RUNSCRIPT FROM 'classpath:dcm.sql';
RUNSCRIPT FROM 'classpath:botp.sql';

-- Source bill entity demo_salebill with entry "entry": amount and overdue amount per entry and in total.
CREATE TABLE IF NOT EXISTS t_demo_salebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(30),
    ftotalamount DECIMAL(23, 10), ftotaloveramount DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_demo_salebillentry (fentryid BIGINT PRIMARY KEY, fid BIGINT,
    famount DECIMAL(23, 10), foveramount DECIMAL(23, 10));
MERGE INTO t_demo_salebill VALUES (1001, 'SO-1001', 800, 200), (1002, 'SO-1002', 600, 0),
    (1003, 'SO-1003', 400, 150);
MERGE INTO t_demo_salebillentry VALUES (100101, 1001, 500, 200), (100102, 1001, 300, 0),
    (100201, 1002, 600, 0), (100301, 1003, 400, 150);

-- Conversion rules to collection records: one per entry, one per bill.
MERGE INTO t_botp_convertrule VALUES ('demo_rule_entry', 'demo_salebill', 'dcm_collrecord'),
    ('demo_rule_bill', 'demo_salebill', 'dcm_collrecord');
MERGE INTO t_botp_convertrulefieldmap VALUES (1, 'demo_rule_entry', 'amount', 'e_srcamount'),
    (2, 'demo_rule_entry', 'overamount', 'e_srcoveramount'),
    (3, 'demo_rule_bill', 'totalamount', 'e_srcamount'),
    (4, 'demo_rule_bill', 'totaloveramount', 'e_srcoveramount');

-- Record strategy: a closed entry is reopened while its source entry is still overdue.
MERGE INTO t_dcm_recordstrategy VALUES
    (1, TRUE, 'demo_salebill', '[{"fieldName": "entry.overamount", "compareType": ">", "value": 0}]');

-- Records 1 and 2 are in collection (status 2), record 3 is not.
MERGE INTO t_dcm_collrecord VALUES (1, 2, 1), (2, 2, 1), (3, 1, 1);
-- fentryid, fid, fbillentity, fsrcbillid, fsrcentryentity, fsrcentryid, fbotpruleid,
-- fsrcamount, fsrcoveramount, fisclose
MERGE INTO t_dcm_collrecordsrcentry VALUES
    (11, 1, 'demo_salebill', 1001, 'entry', 100101, 'demo_rule_entry', 0, 0, FALSE),
    (12, 1, 'demo_salebill', 1001, 'entry', 100102, 'demo_rule_entry', 100, 100, TRUE),
    (13, 1, 'demo_salebill', 1003, 'entry', 100301, 'demo_rule_entry', 0, 0, TRUE),
    (21, 2, 'demo_salebill', 1002, NULL, NULL, 'demo_rule_bill', 0, 0, FALSE),
    (31, 3, 'demo_salebill', 1001, 'entry', 100101, 'demo_rule_entry', 0, 0, FALSE);
