-- Number sequences of #NS(name) default values and the recId counters (NumSeqManagerImpl, DAOImpl): the next number per name, and released numbers handed out again first.
CREATE TABLE IF NOT EXISTS sys_numseq (
	seq_name VARCHAR(100) NOT NULL PRIMARY KEY,
	next_value BIGINT NOT NULL
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS sys_numseq_released (
	seq_name VARCHAR(100) NOT NULL,
	seq_value VARCHAR(100) NOT NULL,
	PRIMARY KEY (seq_name, seq_value)
) ENGINE=InnoDB;
