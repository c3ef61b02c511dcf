#!/usr/bin/env bash
# Stops Solrotor's backend: the server, then PostgreSQL. Its data stays in stubs/server/run.
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
if [ -f "$run/server.pid" ]; then
	kill "$(cat "$run/server.pid")" 2>/dev/null || true
	rm -f "$run/server.pid"
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -n "$pgbin" ] && [ -f "$run/pgdata/PG_VERSION" ]; then
	runuser -u postgres -- "$pgbin/pg_ctl" -D "$run/pgdata" -w stop >/dev/null 2>&1 || true
fi
echo "Solrotor backend stopped"
