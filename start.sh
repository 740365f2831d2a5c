#!/usr/bin/env bash
# Avvio di prova di SmsSkebbyApi.main: il database (db/start.sh), lo stand-in di Skebby (stubs/) su localhost:8089,
# SMS_SKEBBY_API_SERVER, SMS_SKEBBY_USER e SMS_SKEBBY_PWD puntati sullo stand-in, poi l'invio e il credito residuo salvato.
set -e
cd "$(dirname "$0")"
db/start.sh
mvn -q -B test-compile
mvn -q -B exec:java -Dexec.mainClass=skebby.SkebbyServer -Dexec.classpathScope=test -Dexec.args="8089 utente@example.com segreta 100" &
trap "kill $!" EXIT
for i in $(seq 60); do
	(echo >/dev/tcp/localhost/8089) 2>/dev/null && break
	sleep 1
done
sql="mariadb -h localhost --protocol=TCP -P 3308 -uroot -proot face -e"
$sql "INSERT INTO parm (codice, testo) VALUES ('SMS_SKEBBY_API_SERVER', 'http://localhost:8089/API/v1.0/REST/'),
	('SMS_SKEBBY_USER', 'utente@example.com'), ('SMS_SKEBBY_PWD', 'segreta') ON DUPLICATE KEY UPDATE testo = VALUES(testo)"
mvn -q -B exec:java -Dexec.mainClass=it.quamezo.skebby.api.SmsSkebbyApi
$sql "SELECT codice, numero FROM parm WHERE codice = 'SMS_SKEBBY_CREDITO_RESIDUO'"
