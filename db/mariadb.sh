#!/bin/bash
# Starts the project's MariaDB on 127.0.0.1:3307 (no systemd) and creates database erpdb and user erp/erp.
# Idempotent: a running server is left as it is. Data lives in ${ERP_DB_DIR:-/var/tmp/dravedor-mariadb}.
set -e
D=${ERP_DB_DIR:-/var/tmp/dravedor-mariadb}
S=$D/mysqld.sock
mkdir -p "$D"
chown mysql:mysql "$D" 2>/dev/null || true
if ! mariadb-admin --socket="$S" -uroot ping >/dev/null 2>&1; then
	if [ ! -d "$D/data/mysql" ]; then
		mkdir -p "$D/data"; chown mysql:mysql "$D/data" 2>/dev/null || true
		mariadb-install-db --user=mysql --datadir="$D/data" --auth-root-authentication-method=socket --skip-test-db >"$D/install.log" 2>&1
	fi
	mariadbd --user=mysql --datadir="$D/data" --socket="$S" --port=3307 --bind-address=127.0.0.1 \
		--pid-file="$D/mariadb.pid" --log-error="$D/error.log" --skip-log-bin --character-set-server=utf8mb4 &
	for i in $(seq 1 60); do
		mariadb-admin --socket="$S" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb --socket="$S" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS erpdb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'erp'@'127.0.0.1' IDENTIFIED BY 'erp';
CREATE USER IF NOT EXISTS 'erp'@'localhost' IDENTIFIED BY 'erp';
GRANT ALL PRIVILEGES ON erpdb.* TO 'erp'@'127.0.0.1';
GRANT ALL PRIVILEGES ON erpdb.* TO 'erp'@'localhost';
SQL
for f in "$(dirname "$0")"/../001_erp/src/main/resources/sql/*.sql; do
	[ -f "$f" ] && mariadb --socket="$S" -uroot erpdb < "$f"
done
echo "MariaDB ready on 127.0.0.1:3307 (database erpdb, user erp)"
