#!/usr/bin/env bash
# Starts Solrotor's backend on this machine: installs PostgreSQL and the npm packages when
# missing, makes the database cluster in stubs/server/run/pgdata, starts PostgreSQL on
# 127.0.0.1:54329 and the server on 127.0.0.1:1337, and waits until it answers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
mkdir -p "$run"

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
pgdata="$run/pgdata"

if [ ! -f "$pgdata/PG_VERSION" ]; then
	mkdir -p "$pgdata"
	chown postgres:postgres "$pgdata"
	runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -U postgres --auth=trust >/dev/null
fi
chown postgres:postgres "$pgdata"
if ! runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" status >/dev/null 2>&1; then
	touch "$run/postgres.log" && chown postgres:postgres "$run/postgres.log"
	runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -w -l "$run/postgres.log" \
		-o "-c listen_addresses=127.0.0.1 -p 54329 -k /tmp" start >/dev/null
fi
if ! "$pgbin/psql" -h 127.0.0.1 -p 54329 -U postgres -tAc "select 1 from pg_database where datname='solrotor'" | grep -q 1; then
	"$pgbin/createdb" -h 127.0.0.1 -p 54329 -U postgres solrotor
fi

if [ ! -d "$here/node_modules/parse-server" ]; then
	(cd "$here" && npm ci --no-audit --no-fund --loglevel=error >/dev/null)
fi

if pgrep -f "node $here/index.js" >/dev/null; then
	echo "Solrotor backend already running"
	exit 0
fi
nohup node "$here/index.js" >"$run/server.log" 2>&1 </dev/null &
for _ in $(seq 1 60); do
	if curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
		sleep 1
		echo "Solrotor backend on http://127.0.0.1:1337"
		exit 0
	fi
	sleep 1
done
echo "The backend did not start; see $run/server.log" >&2
tail -20 "$run/server.log" >&2
exit 1
