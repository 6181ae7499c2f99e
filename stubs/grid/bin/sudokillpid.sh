#!/bin/sh
# Stand-in for the grid install's sudokillpid.sh: as killpid.sh, under sudo.
bin=$(dirname "$0")
while [ $# -ge 2 ]; do
  "$bin/ssh.sh" "$1" sudo kill "$2"
  shift 2
done
