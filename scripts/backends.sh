#!/usr/bin/env bash
# Starts the MobiTaxi back ends when they are not already running, and waits until each answers:
#   PostgreSQL 15 (cluster 15/main, port 5432) with the role and database "mobitaxi",
#   Parse Server (backend/parse-server, http://127.0.0.1:1337/parse, app id "mobitaxi"),
#   the REST replacement and outside-service stand-ins (stubs/api, http://127.0.0.1:8090).
# Logs: /tmp/mobitaxi-parse-server.log, /tmp/mobitaxi-api.log. Safe to run again.
# Prints the Java system properties that point the app at them as its last line.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
PARSE_DIR="$ROOT/backend/parse-server"
API_JAR="$ROOT/stubs/api/target/mobitaxi-api.jar"

listening() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_for() { # name, command...
    local name="$1"; shift
    for _ in $(seq 1 120); do
        if "$@" >/dev/null 2>&1; then echo "$name is up"; return 0; fi
        sleep 1
    done
    echo "$name did not come up" >&2
    return 1
}

as_postgres() {
    runuser -u postgres -- "$@"
}

# PostgreSQL
if ! listening 5432; then
    pg_ctlcluster 15 main start </dev/null
fi
wait_for "PostgreSQL" pg_isready -h 127.0.0.1 -p 5432
if [ "$(as_postgres psql -tAc "select 1 from pg_roles where rolname = 'mobitaxi'")" != "1" ]; then
    as_postgres psql -qc "create role mobitaxi login password 'mobitaxi'"
fi
if [ "$(as_postgres psql -tAc "select 1 from pg_database where datname = 'mobitaxi'")" != "1" ]; then
    as_postgres psql -qc "create database mobitaxi owner mobitaxi"
fi

# Parse Server
if ! listening 1337; then
    if [ ! -x "$PARSE_DIR/node_modules/.bin/parse-server" ]; then
        (cd "$PARSE_DIR" && npm ci --no-audit --no-fund)
    fi
    (cd "$PARSE_DIR" && exec setsid nohup node_modules/.bin/parse-server \
        --appId mobitaxi --masterKey mobitaxi-master \
        --databaseURI postgres://mobitaxi:mobitaxi@127.0.0.1:5432/mobitaxi \
        --port 1337 --mountPath /parse --serverURL http://127.0.0.1:1337/parse \
        --allowClientClassCreation true --enforcePrivateUsers false) >>/tmp/mobitaxi-parse-server.log 2>&1 </dev/null &
fi
wait_for "Parse Server" curl -sf http://127.0.0.1:1337/parse/health

# REST replacement and outside-service stand-ins
if ! listening 8090; then
    if [ ! -f "$API_JAR" ] || [ -n "$(find "$ROOT/stubs/api/src" "$ROOT/stubs/api/pom.xml" -newer "$API_JAR" -print -quit)" ]; then
        mvn -q -B -f "$ROOT/stubs/api/pom.xml" package
    fi
    setsid nohup java -Dport=8090 -jar "$API_JAR" >>/tmp/mobitaxi-api.log 2>&1 </dev/null &
fi
wait_for "MobiTaxi API stand-in" curl -sf http://127.0.0.1:8090/terms_and_conditions_mobitaxi.html

echo "-Dmobitaxi.api.url=http://127.0.0.1:8090/mobitaxi-api/method -Dmobitaxi.server.url=http://127.0.0.1:8090" \
     "-Dmobitaxi.google.maps.url=http://127.0.0.1:8090 -Dmobitaxi.yandex.suggest.url=http://127.0.0.1:8090" \
     "-Dmobitaxi.yandex.geocode.url=http://127.0.0.1:8090 -Dmobitaxi.gcm.url=http://127.0.0.1:8090" \
     "-Dmobitaxi.parse.server=http://127.0.0.1:1337/parse/ -Dmobitaxi.parse.appId=mobitaxi"
