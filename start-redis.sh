#!/usr/bin/env bash
# Starts a Redis master on 127.0.0.1:6379 and a Sentinel on 127.0.0.1:26379 that monitors it as
# "mymaster" (quorum 1), from Debian's redis-server package. Does nothing where they already answer.
# Its files go to target/redis.
set -eu
cd "$(dirname "$0")"
dir=$PWD/target/redis
mkdir -p "$dir"
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --dir "$dir" --logfile "$dir/redis.log" --daemonize yes
fi
if ! redis-cli -h 127.0.0.1 -p 26379 ping >/dev/null 2>&1; then
  cat >"$dir/sentinel.conf" <<CONF
bind 127.0.0.1
port 26379
dir $dir
logfile $dir/sentinel.log
daemonize yes
sentinel monitor mymaster 127.0.0.1 6379 1
CONF
  redis-server "$dir/sentinel.conf" --sentinel
fi
for _ in $(seq 50); do
  redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 &&
    redis-cli -h 127.0.0.1 -p 26379 sentinel get-master-addr-by-name mymaster 2>/dev/null | grep -q 6379 && exit 0
  sleep 0.2
done
echo "Redis or its Sentinel did not answer; see $dir" >&2
exit 1
