#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: Maven puts no AAR on a class path, so each AAR copied to
# target/aars is unpacked, its classes go to the class path (the test-only ones to test-classes), and
# Debian's aapt makes R for the app and for each library from all their resources.
set -e
basedir=$1
mkdir -p aar classes test-classes generated-sources/r
res=''; pkgs=''
for a in aars/*.aar; do
  n=$(basename "$a" .aar); out=classes
  case $n in monitor|espresso-idling-resource) out=test-classes;; esac
  rm -rf "aar/$n"; unzip -qo "$a" -d "aar/$n"
  for j in aar/$n/classes.jar aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
  [ $out = test-classes ] && continue
  [ -d "aar/$n/res" ] && res="$res -S aar/$n/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
