#!/usr/bin/env bash
# Run by Maven in a module's folder (generate-sources), after copy-dependencies put the AARs in
# target/aar. There is no Android SDK here, so this does the SDK's part with Debian's aapt:
# it puts the AARs' classes on the class path (target/classes), makes the R classes of the app and
# of each library with resources, packs manifest, resources and the assets given as $1 into
# target/app.apk, and names these to Robolectric in com/android/tools/test_config.properties.
set -euo pipefail
assets=$(cd "$1" && pwd)
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 reads an id only in the form <item type="id" name="..."/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$t/classes/META-INF" "$t/classes/module-info.class"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$t/app.apk
android_custom_package=com.prirorel.autolavadomini
PROPS
