#!/usr/bin/env bash
# Build step called by the pom: unpacks the AARs (classes into target/classes, res for aapt), the
# viewpagerindicator apklib's two classes, then makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
FRAMEWORK_RES=$1
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-sources/apklib
res=(-S src/main/res)
pkgs=()
for a in $T/aar-files/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
        [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in $T/aar-files/*.apklib; do
    d=$T/aar/$(basename "$a" .apklib)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
        mkdir -p $T/generated-sources/apklib/com/viewpagerindicator
        cp "$d"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $T/generated-sources/apklib/com/viewpagerindicator/
    fi
    res+=(-S "$d/res")
    pkgs+=(com.viewpagerindicator)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
