-- Collection management tables that the record tasks read and write.
CREATE TABLE IF NOT EXISTS t_dcm_recordstrategy (
    fid BIGINT PRIMARY KEY,
    fenable BOOLEAN,
    fbillentitynumber VARCHAR(100),
    fcloserecordfilterval_tag VARCHAR
);
CREATE TABLE IF NOT EXISTS t_dcm_collrecord (
    fid BIGINT PRIMARY KEY,
    fstatus INT,
    frecordstrategyid BIGINT
);
CREATE TABLE IF NOT EXISTS t_dcm_collrecordsrcentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbillentity VARCHAR(100),
    fsrcbillid BIGINT,
    fsrcentryentity VARCHAR(100),
    fsrcentryid BIGINT,
    fbotpruleid VARCHAR(50),
    fsrcamount DECIMAL(23, 10),
    fsrcoveramount DECIMAL(23, 10),
    fisclose BOOLEAN
);
