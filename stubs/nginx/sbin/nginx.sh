#!/bin/sh
# Stand-in for the nginx control script that the connector installer runs (nginx is not here):
# -V prints the version lines on stderr, no argument starts nginx (a pid file), -s quit stops it
# and fails when it was not running.
pid="$(dirname "$0")/../logs/nginx.pid"
case "$1" in
  -V) echo "nginx version: nginx/1.25.3" >&2
      echo "configure arguments: --add-dynamic-module=../ngx_ajp_module" >&2 ;;
  -s) [ "$2" = quit ] && [ -f "$pid" ] && rm "$pid" ;;
  "") mkdir -p "$(dirname "$pid")" && echo $$ > "$pid" ;;
  *) exit 1 ;;
esac
