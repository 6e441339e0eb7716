#!/bin/sh
# Maven puts no AAR on a class path: unzip each AAR's classes.jar into this module's classes,
# and keep its res/ and AndroidManifest.xml for the resource link (build-tools/link-resources.sh).
set -e
cd "$1"
mkdir -p classes aar-res aar-tmp
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar-tmp/$name" "aar-res/$name"
  mkdir -p "aar-tmp/$name" "aar-res/$name"
  unzip -q -o "$aar" -d "aar-tmp/$name"
  if [ -f "aar-tmp/$name/classes.jar" ]; then
    unzip -q -o "aar-tmp/$name/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
  fi
  [ -d "aar-tmp/$name/res" ] && cp -r "aar-tmp/$name/res" "aar-res/$name/res"
  cp "aar-tmp/$name/AndroidManifest.xml" "aar-res/$name/AndroidManifest.xml"
done
rm -rf aar-tmp
