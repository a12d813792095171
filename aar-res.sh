#!/bin/bash
# Run by the build: unpacks the support library AARs that Maven copied to target/aar, puts their
# classes on the class paths and has Debian's aapt make R and the resource package.
set -e
cd "$(dirname "$0")"
t=target
res=()
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for aar in $(find $t/aar -name '*.aar' | sort); do
  d=$t/aar-unpacked/${aar#$t/aar/}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  case $aar in */androidx/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [[ -f $d/classes.jar ]] && unzip -q -o "$d/classes.jar" -d $out
  [[ -d $d/res ]] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/sharks3d.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
