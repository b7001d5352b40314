#!/bin/bash
# Called by the pom (generate-sources): makes R.java for com.telrator and each library that has resources
# (not androidx.cardview, whose R is the project's own) and target/resources.apk with Debian's aapt,
# and puts each AAR's classes on the class path: the app's AARs in target/classes, test-only ones in target/test-classes.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for a in $T/aars/main/*.aar $T/aars/test/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    unzip -q -o "$a" -d "$d"
    if [ -f $T/aars/main/$(basename "$a") ]; then out=$T/classes; else out=$T/test-classes; fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
done
for a in $T/aars/main/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    [ -d "$d/res" ] || continue
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != androidx.cardview ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.apk
