#!/bin/bash
# Unpacks the support library AARs (classes onto javac's path, res and package names for aapt) and
# makes R with Debian's aapt, against Debian's framework-res.apk.
set -e
T=target
mkdir -p "$T/aar-classes" "$T/aar-res" "$T/generated-sources/r"
RES=() PKGS=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-res/$name"
    if [ ! -f "$dir/.unpacked" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
        [ -f "$dir/classes.jar" ] && (cd "$T/aar-classes" && jar xf "../aar-res/$name/classes.jar" && rm -rf META-INF)
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
done
mkdir -p "$T/r.$$"
extra=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/r.$$" -F "$T/resources.ap_.$$" --extra-packages "$extra"
# Each file is renamed into place only when it changed, so a build running beside this one never reads half a file.
(cd "$T/r.$$" && find . -name '*.java') | while read -r f; do
    mkdir -p "$(dirname "$T/generated-sources/r/$f")"
    cmp -s "$T/r.$$/$f" "$T/generated-sources/r/$f" || mv "$T/r.$$/$f" "$T/generated-sources/r/$f"
done
mv "$T/resources.ap_.$$" "$T/resources.ap_" && rm -rf "$T/r.$$"
