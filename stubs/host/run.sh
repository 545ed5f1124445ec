#!/usr/bin/env bash
# Runs the cloner as on macOS ("mac") or Windows ("windows") with the host stand-ins of
# stubs/host/bin first on PATH and their state in $STUB_HOST_DIR (default target/stub-host), and
# with the cloud stand-in's JVM settings. Stand-in drives are made on the first run: two disks for
# "mac" (sudo password: mac-pass), one disk for "windows".
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
host="${1:?usage: run.sh mac|windows}"
export STUB_HOST_DIR="${STUB_HOST_DIR:-$top/target/stub-host}"
export PATH="$here/bin:$PATH"
if [ ! -d "$STUB_HOST_DIR" ]; then
    mkdir -p "$STUB_HOST_DIR"
    if [ "$host" = mac ]; then
        echo mac-pass > "$STUB_HOST_DIR/password"
        for disk in disk4 disk6; do mkdir -p "$STUB_HOST_DIR/disks/$disk"; echo "62.0 GB" > "$STUB_HOST_DIR/disks/$disk/size"; done
    else
        mkdir -p "$STUB_HOST_DIR/usb/1"; echo 68719476736 > "$STUB_HOST_DIR/usb/1/size"
    fi
fi
cd "$top"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
case "$host" in mac) os_name="Mac OS X" ;; *) os_name="Windows 11" ;; esac
exec java -cp "target/classes:$(cat target/classpath.txt)" -Djdk.net.hosts.file="$top/stubs/cloud/hosts" \
    -Djavax.net.ssl.trustStore="$top/stubs/cloud/work/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    "$here/PoseAs.java" "$os_name"
