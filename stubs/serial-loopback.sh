#!/usr/bin/env bash
# Stand-in for the HAM board on the serial line (no device here): a pseudo-terminal at the path
# given (default /tmp/ttyHAM0) whose far end echoes every byte back. Needs Debian's socat.
# Connect the simulator's Serial dialog to that path; stop it with Ctrl-C.
exec socat PTY,link="${1:-/tmp/ttyHAM0}",raw,echo=0 PIPE
