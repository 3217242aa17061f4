#!/usr/bin/env bash
# Maven's generate-sources step for an Android app built without Gradle: unpacks the libraries' AARs
# onto the class paths, makes their R classes and the app's resource table with aapt, and writes the
# config through which Robolectric finds the manifest and the resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # unpack <aar folder> <classes folder>
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$1/$(basename "$aar" .aar)"
    [ -e "$dir/.done" ] && [ -e "$2/.unpacked-$1" ] && continue
    mkdir -p "$dir" "$2"
    unzip -o -q "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -o -q "$jar" -x META-INF/MANIFEST.MF module-info.class -d "$2"
    done
    # aapt1 (Android 10) reads neither <id name=""/> nor the attribute android:lStar.
    for xml in "$dir"/res/values*/*.xml; do
      [ -e "$xml" ] || continue
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
             -e 's#android:lStar#android_lStar#g' "$xml"
    done
    for xml in "$dir"/res/color*/*.xml; do
      [ -e "$xml" ] && sed -i -e 's#android:lStar="[^"]*"##g' "$xml"
    done
    touch "$dir/.done"
  done
  touch "$2/.unpacked-$1"
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen" "$target/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# The app's own R stands in the sources with its fixed ids; only the libraries' R are compiled here.
rm -f "$gen/com/nb/hicici/R.java"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.nb.hicici
PROPS
