#!/bin/sh
# Stand-in for the grid install's ssh.sh: ssh.sh HOST WORDS... runs the words on HOST through stubs/ssh.
exec "$(dirname "$0")/../../ssh" "$@"
