#!/usr/bin/env bash
# Stops Solrotor's backend: the server, then PostgreSQL. Its data stays in stubs/server/run.
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
pkill -f "node $here/index.js" 2>/dev/null || true
for _ in $(seq 1 20); do
	pgrep -f "node $here/index.js" >/dev/null || break
	sleep 0.5
done
pkill -9 -f "node $here/index.js" 2>/dev/null || true
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -n "$pgbin" ] && [ -f "$run/pgdata/PG_VERSION" ]; then
	runuser -u postgres -- "$pgbin/pg_ctl" -D "$run/pgdata" -w stop >/dev/null 2>&1 || true
fi
echo "Solrotor backend stopped"
