#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the classes of each AAR that
# maven-dependency-plugin copied to target/aar, compiles the resources with Debian's aapt
# (R.java into target/generated-sources/r, the resource package into target/resources.ap_),
# and tells Robolectric where they are through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=$top/target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-res"

for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$out/aar-res/$name"
  mkdir -p "$out/aar-res/$name"
  (cd "$out/aar-res/$name" && unzip -q -o "$aar" 'classes.jar' 'res/*' 2>/dev/null || true)
  if [ -f "$out/aar-res/$name/classes.jar" ]; then
    (cd "$out/classes" && unzip -q -o "$out/aar-res/$name/classes.jar" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ])
  fi
done

res_args=(-S "$top/src/main/res")
for lib in appcompat-v7 recyclerview-v7 support-compat; do
  lib=com.android.support.$lib
  res_args+=(-S "$out/aar-res/$lib/res")
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
  ${assets[@]+"${assets[@]}"} -0 mp3 -0 ogg -0 wav \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev614087.app981877
PROPS
