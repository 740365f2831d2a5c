#!/usr/bin/env bash
# Database dell'applicazione come lo vuole SmsSkebbyApi.main: MariaDB su localhost:3308,
# utente root, password root, database face con lo schema. Se il server e' gia' su carica solo lo schema.
set -e
export PATH="$PATH:/usr/sbin"
cd "$(dirname "$0")"
sql="mariadb -h localhost --protocol=TCP -P 3308 -uroot -proot"
if ! $sql -e "SELECT 1" >/dev/null 2>&1; then
	if ! command -v mariadbd >/dev/null; then
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
	fi
	data="$PWD/data"
	[ -d "$data/mysql" ] || mariadb-install-db --no-defaults --user=root --datadir="$data" --auth-root-authentication-method=normal >/dev/null
	nohup mariadbd --no-defaults --user=root --datadir="$data" --socket="$data/mariadb.sock" --port=3308 --bind-address=localhost >"$data/mariadb.log" 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --no-defaults -S "$data/mariadb.sock" ping >/dev/null 2>&1 && break
		sleep 1
	done
	mariadb --no-defaults -S "$data/mariadb.sock" -uroot -e "ALTER USER root@localhost IDENTIFIED BY 'root'" || true
fi
$sql -e "CREATE DATABASE IF NOT EXISTS face"
$sql face < schema.sql
