#!/bin/sh
# Run by Maven in process-sources: puts each AAR's classes on the class path (target/classes)
# and links the app's and the AARs' resources with Debian's aapt into R.java and resources.apk.
set -e
cd target
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res= packages=
for file in dependency/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  mkdir -p "$dir/res"
  res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
