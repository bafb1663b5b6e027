#!/usr/bin/env bash
# Unpacks the AARs, runs Debian's aapt on the app's and the AARs' resources (R for the app,
# the SDK and every library), and tells Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=com.ixnetia.sts
for dir in aar aar-test; do
  for a in "$t/$dir"/*.aar; do
    [ -e "$a" ] || continue
    name=$(basename "$a" .aar)
    out="$t/aar-x/$name"
    [ -d "$out" ] && continue
    unzip -qo "$a" -d "$out"
    dest="$t/classes"; [ "$dir" = aar-test ] && dest="$t/test-classes"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -d "$out/res" ] && [ -s "$out/R.txt" ]; then
      res+=(-S "$out/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/app.apk"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
