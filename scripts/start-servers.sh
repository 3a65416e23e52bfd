#!/usr/bin/env bash
# Starts the real database servers the jobs use, on this machine, and loads the schema into a fresh
# main database and one shard: PostgreSQL on port 32010 (MySQLWrapper.DBPort) and MariaDB on 3306.
# The user, password and database are the ones conf/SGConfiguration.conf names. Running it again
# where the servers already run leaves them and their data as they are.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_USER=sguser DB_PASS=sgpass MAIN_DB=sgdatabase SHARD=sgshard

# PostgreSQL refuses to run as root, so it runs as the postgres user.
PG_BIN=/usr/lib/postgresql/$(ls /usr/lib/postgresql | sort -V | tail -1)/bin
PG_DATA=${PG_DATA:-/var/lib/postgresql/sg32010}
if ! "$PG_BIN/pg_isready" -q -h 127.0.0.1 -p 32010; then
    if [ ! -f "$PG_DATA/PG_VERSION" ]; then
        install -d -o postgres -g postgres "$PG_DATA"
        su postgres -c "$PG_BIN/initdb -D $PG_DATA -A trust" >/dev/null
    fi
    su postgres -c "$PG_BIN/pg_ctl -D $PG_DATA -l $PG_DATA/server.log -o '-p 32010 -k /tmp' -w start" >/dev/null
fi
PSQL="$PG_BIN/psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -p 32010"
if [ -z "$($PSQL -U postgres -d postgres -tAc "select 1 from pg_database where datname='$MAIN_DB'")" ]; then
    $PSQL -U postgres -d postgres -c "create role $DB_USER login password '$DB_PASS'" 2>/dev/null || true
    $PSQL -U postgres -d postgres -c "create database $MAIN_DB owner $DB_USER"
    $PSQL -U $DB_USER -d $MAIN_DB -f db/main.sql -f db/postgresql-main.sql -c "create schema $SHARD"
    PGOPTIONS="-c search_path=$SHARD" $PSQL -U $DB_USER -d $MAIN_DB -f db/shard.sql
fi

if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
if [ -z "$(mysql -N -e "show databases like '$MAIN_DB'")" ]; then
    mysql -e "create user if not exists '$DB_USER'@'%' identified by '$DB_PASS';
              create user if not exists '$DB_USER'@'localhost' identified by '$DB_PASS';
              create database $MAIN_DB; create database $SHARD;
              grant all on $MAIN_DB.* to '$DB_USER'@'%'; grant all on $SHARD.* to '$DB_USER'@'%';
              grant all on $MAIN_DB.* to '$DB_USER'@'localhost'; grant all on $SHARD.* to '$DB_USER'@'localhost';"
    cat db/main.sql db/mysql-main.sql | mysql $MAIN_DB
    mysql $SHARD < db/shard.sql
fi
echo "PostgreSQL on 127.0.0.1:32010 and MariaDB on 127.0.0.1:3306 are up"
