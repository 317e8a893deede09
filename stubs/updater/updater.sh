#!/usr/bin/env bash
# Stand-in for the updater program (a Windows executable), which this machine does not have.
# It says that it ran, in updater-stand-in.log in the working directory, and exits.
echo "updater stand-in ran at $(date)" | tee -a updater-stand-in.log
