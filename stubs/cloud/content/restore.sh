#!/bin/sh
# Restores the OS image $1 onto the disk $2.
asr restore --source "$1" --target "$2" --erase --noprompt
