-- Next recId per mapped table (DAOImpl.insertRecord).
CREATE TABLE IF NOT EXISTS sys_recid (
	table_name VARCHAR(100) NOT NULL PRIMARY KEY,
	next_id BIGINT NOT NULL
) ENGINE=InnoDB;
