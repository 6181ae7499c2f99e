#!/bin/sh
# Stand-in for the grid install's killpid.sh: killpid.sh HOST PID [HOST PID]... kills each pid on its host.
bin=$(dirname "$0")
while [ $# -ge 2 ]; do
  "$bin/ssh.sh" "$1" kill "$2"
  shift 2
done
