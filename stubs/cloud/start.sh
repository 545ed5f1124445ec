#!/usr/bin/env bash
# Starts the cloud stand-in (CloudStub.java) on https://127.0.0.1:443, after making what it serves:
# its key and the trust store the program uses (keytool), and work/files from the text in content/
# (each folder named *.zip or *.dmg becomes a zip of that name). Does nothing if it already runs.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"
port="${CLOUD_STUB_PORT:-443}"
if [ -f "$work/pid" ] && kill -0 "$(cat "$work/pid")" 2>/dev/null; then
    echo "cloud stand-in already running (pid $(cat "$work/pid"))"
    exit 0
fi
mkdir -p "$work"

if [ ! -f "$work/keystore.p12" ]; then
    san=$(grep -v '^#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
    keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cloud stand-in" \
        -ext "SAN=${san}ip:127.0.0.1" -keystore "$work/keystore.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias cloud -keystore "$work/keystore.p12" -storepass changeit -file "$work/cloud.crt" >/dev/null 2>&1
    rm -f "$work/truststore.p12"
    keytool -importcert -noprompt -alias cloud -file "$work/cloud.crt" -keystore "$work/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

rm -rf "$work/files" "$work/hosts"
cd "$here/content"
find . -type f | while read -r file; do
    case "$file" in *.zip/*|*.dmg/*) continue ;; esac
    target="$work/files/${file#./}"
    case "$file" in ./hosts/*) target="$work/${file#./}" ;; esac
    mkdir -p "$(dirname "$target")"
    cp "$file" "$target"
done
find . -type d \( -name '*.zip' -o -name '*.dmg' \) | while read -r dir; do
    target="$work/files/${dir#./}"
    mkdir -p "$(dirname "$target")"
    (cd "$dir" && jar --create --no-manifest --file "$target" .)
done
# One driver pack per name in the program's list.
mkdir -p "$work/files/default_drivers"
grep -oE '"(DP_[^"]+\.7z|surface_drivers\.zip)"' "$here/../../src/main/java/com/valnotec/valnotec/utils/Constants.java" \
    | tr -d '"' | while read -r pack; do echo "driver pack $pack" > "$work/files/default_drivers/$pack"; done
# The large download that ConcurrentDownloader fetches in 10 MB parts.
yes "install image line for the chunked download" | head -c 25000000 > "$work/files/download" || true

cd "$here"
nohup java "$here/CloudStub.java" "$here" "$port" > "$work/server.log" 2>&1 &
echo $! > "$work/pid"
for _ in $(seq 1 60); do
    if grep -q listening "$work/server.log"; then
        echo "cloud stand-in started (pid $(cat "$work/pid"))"
        exit 0
    fi
    sleep 0.5
done
cat "$work/server.log" >&2
exit 1
