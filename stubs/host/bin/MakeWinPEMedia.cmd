#!/usr/bin/env bash
# Stand-in for the Windows ADK's MakeWinPEMedia.cmd, for running the cloner's Windows code on
# another system. Not the ADK's script: "MakeWinPEMedia.cmd /UFD <WinPE folder> <letter>" asks
# before it wipes the drive and, on the answer Y, empties the volume's folder "<letter>:" in the
# current folder (the Windows stand-ins' drives, see windows-lib) and copies <WinPE folder>/media
# onto it. The program looks for it in <application root>/app/res/scripts/.
set -u
[ "${1:-}" = /UFD ] && [ $# -eq 3 ] || { echo "MakeWinPEMedia stand-in: usage: MakeWinPEMedia.cmd /UFD <WinPE folder> <letter>" >&2; exit 1; }
media="$2/media" letter="${3%:}"
volume="./$letter:"
[ -d "$media" ] || { echo "ERROR: no media folder in $2." >&2; exit 1; }
[ -d "$volume" ] || { echo "ERROR: there is no drive $letter:." >&2; exit 1; }
printf 'Every file on drive %s: will be erased. Go on [Y,N]? ' "$letter"
read -r answer || answer=""
echo
[ "${answer%$'\r'}" = Y ] || { echo "Drive $letter: was left as it was." >&2; exit 1; }
find "$volume" -mindepth 1 -delete
cp -R "$media/." "$volume/"
echo "Success: drive $letter: holds the WinPE media."
