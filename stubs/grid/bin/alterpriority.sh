#!/bin/sh
# Stand-in for the grid install's alterpriority.sh: alterpriority.sh NICE HOST PID [HOST PID]...
# renices each pid on its host to NICE.
bin=$(dirname "$0")
nice=$1
shift
while [ $# -ge 2 ]; do
  "$bin/ssh.sh" "$1" renice -n "$nice" -p "$2"
  shift 2
done
