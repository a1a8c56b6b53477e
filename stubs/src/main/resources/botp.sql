-- Stand-in for the business platform (not the platform): where its conversion rules are stored.
CREATE TABLE IF NOT EXISTS t_botp_convertrule (
    fid VARCHAR(50) PRIMARY KEY,
    fsource VARCHAR(100),
    ftarget VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_botp_convertrulefieldmap (
    fentryid BIGINT PRIMARY KEY,
    fid VARCHAR(50),
    fsourcefield VARCHAR(100),
    ftargetfield VARCHAR(100)
);
