#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes into target/classes, and makes R and the resource apk with
# Debian's aapt from src/main/res and the AARs' res. Usage: android-prepare.sh PROJECT_DIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1
framework=$2
t=$base/target
classes=$t/classes
gen=$t/generated-sources/r
mkdir -p "$t/aar" "$classes" "$gen" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 10 rejects three newer forms: <id name=".."/> in values, a format on an android:
      # attribute inside declare-styleable, and forward "@id/x" references in layouts.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr\s+name="android:[^"]+")\s+format="[^"]*"#$1#g; s#<attr\s+format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")")
  fi
done

# The AARs' classes (and their libs/*.jar) into target/classes, once per clean build.
if [ ! -f "$classes/.aars-unpacked" ]; then
  for dir in "$t"/aar/*/; do
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
  done
  touch "$classes/.aars-unpacked"
fi

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  "${assets[@]}" \
  -J "$gen" -F "$t/resources.ap_"

# Robolectric reads the binary resources from this file on the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=zenvilor.com.skymdm
EOF
