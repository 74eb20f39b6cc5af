#!/bin/sh
# Installed as /Library/SysAid/conf/getUser.sh: prints the login name of the user at the console,
# the owner of /dev/console (stat -f%Su on macOS, stat -c%U on Linux).
stat -f%Su /dev/console 2>/dev/null || stat -c%U /dev/console 2>/dev/null
