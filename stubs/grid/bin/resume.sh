#!/bin/sh
# Stand-in for the grid install's resume.sh: resume.sh HOST PID [HOST PID]... continues each pid on its host.
bin=$(dirname "$0")
while [ $# -ge 2 ]; do
  "$bin/ssh.sh" "$1" kill -CONT "$2"
  shift 2
done
