#!/usr/bin/env bash
# Runs the cloner as on macOS ("mac") or Windows ("windows") with the host stand-ins of
# stubs/host/bin first on PATH and their state in $STUB_HOST_DIR (default target/stub-host), which
# is also the working folder (the Windows drive folders "E:", "F:" live there) and holds the
# stand-in host's home folder, and with the cloud stand-in's JVM settings. Stand-in drives are made on the first run: two 62 GB disks for "mac"
# (sudo password: mac-pass), one 64 GB disk, E:, for "windows" (an account with no password).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
host="${1:?usage: run.sh mac|windows}"
export STUB_HOST_DIR="${STUB_HOST_DIR:-$top/target/stub-host}"
export PATH="$here/bin:$PATH"
if [ ! -d "$STUB_HOST_DIR" ]; then
    mkdir -p "$STUB_HOST_DIR/home/Downloads"
    if [ "$host" = mac ]; then
        echo mac-pass > "$STUB_HOST_DIR/password"
        for disk in disk4 disk6; do mkdir -p "$STUB_HOST_DIR/disks/$disk"; echo "62.0 GB" > "$STUB_HOST_DIR/disks/$disk/size"; done
    else
        mkdir -p "$STUB_HOST_DIR/usb/1" "$STUB_HOST_DIR/E:" "$STUB_HOST_DIR/app/res/extensions/7-Zip"
        echo 68719476736 > "$STUB_HOST_DIR/usb/1/size"
        echo "1|65535|NTFS|E" > "$STUB_HOST_DIR/usb/1/partitions"
        ln -s "$here/bin/7z.exe" "$STUB_HOST_DIR/app/res/extensions/7-Zip/7z.exe"
    fi
fi
cd "$top"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
case "$host" in mac) os_name="Mac OS X" ;; *) os_name="Windows 11" ;; esac
cd "$STUB_HOST_DIR"
exec java -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" -Duser.home="$STUB_HOST_DIR/home" -Djdk.net.hosts.file="$top/stubs/cloud/hosts" \
    -Djavax.net.ssl.trustStore="$top/stubs/cloud/work/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    "$here/PoseAs.java" "$os_name"
