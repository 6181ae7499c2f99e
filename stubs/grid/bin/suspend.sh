#!/bin/sh
# Stand-in for the grid install's suspend.sh: suspend.sh HOST PID [HOST PID]... stops each pid on its host.
bin=$(dirname "$0")
while [ $# -ge 2 ]; do
  "$bin/ssh.sh" "$1" kill -STOP "$2"
  shift 2
done
