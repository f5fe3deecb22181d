#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/android/aars, merges their classes for the class paths, and runs Debian's aapt
# to make R.java (the app's and each library's) and the resources APK that Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/android"
fw=/usr/share/android-framework-res/framework-res.apk
stamp="$out/.stamp"
sum=$(find "$root/pom.xml" "$root/src/main/AndroidManifest.xml" "$root/src/main/res" "$root/build" -type f -print0 | sort -z | xargs -0 sha1sum | sha1sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ]; then exit 0; fi
rm -rf "$out/aar" "$out/classes" "$out/gen" "$out/test-config" "$out/extra"
mkdir -p "$out/aar" "$out/classes/main" "$out/classes/all" "$out/gen" "$out/test-config/com/android/tools" "$out/extra"

packages=() resdirs=()
for scope in main all; do
  for aar in "$out/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
      # aapt v1 rejects aapt2's <id name="x"/> shorthand in values files.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
      fi
      if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$pkg"); resdirs+=(-S "$dir/res")
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out/classes/$scope" && unzip -qo "$jar")
    done
  done
done

# Debian's framework-res is API 29: a small extra "android" package declares the newer attrs the libraries use.
aapt package -f -x -M "$root/build/framework-extra/AndroidManifest.xml" -S "$root/build/framework-extra/res" \
  -I "$fw" -F "$out/extra/framework-extra.apk"

# The test manifest also declares ComponentActivity, as ui-test-manifest would, for createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  -I "$fw" -I "$out/extra/framework-extra.apk" -J "$out/gen" --extra-packages "$extra" -F "$out/resources.ap_" 2> "$out/aapt.log" \
  || { grep -v 'ResourceType W' "$out/aapt.log" >&2; exit 1; }

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.talsadex.app
PROPS
echo "$sum" > "$stamp"
