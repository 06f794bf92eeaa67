#!/bin/sh
# Stand-in for the tracks' audio host: serves the placeholder tracks beside it on 127.0.0.1:8765.
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")"
