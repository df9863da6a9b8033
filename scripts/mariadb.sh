#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on this machine when it is
# not running, and creates the database and user that the MySQL tests use:
# database rextokenx_test, user rextokenx, password rextokenx, on localhost:3306.
set -euo pipefail

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS rextokenx_test;
CREATE USER IF NOT EXISTS 'rextokenx'@'localhost' IDENTIFIED BY 'rextokenx';
CREATE USER IF NOT EXISTS 'rextokenx'@'127.0.0.1' IDENTIFIED BY 'rextokenx';
GRANT ALL PRIVILEGES ON rextokenx_test.* TO 'rextokenx'@'localhost';
GRANT ALL PRIVILEGES ON rextokenx_test.* TO 'rextokenx'@'127.0.0.1';
SQL
echo "MariaDB is running on localhost:3306 with database rextokenx_test"
