#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: the Capacitor sources from npm, the classes and
# resources of each AAR in target/aar, R from Debian's aapt, and the compiled resources, assets and
# manifest that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/assets
mkdir -p $T/aar-x $T/classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  # Debian's framework-res predates API 31, so resources for 31 and later cannot compile.
  rm -rf "$d"/res/*-v3[1-9]
  # aapt of Debian knows ids only in the form <item type="id">.
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/$T/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=id.dorvezo.cirvame
PROPS
