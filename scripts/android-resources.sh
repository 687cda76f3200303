#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# builds R and the resource APK with Debian's aapt2 (see ../shared/BUILD.md).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
frw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/aar/res" "$t/generated-sources/r"
libs=()
pkgs=()
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x="$t/aar/x/$name"
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    fi
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      [ -e "$t/aar/res/$name.zip" ] || aapt2 compile --dir "$x/res" -o "$t/aar/res/$name.zip"
      libs+=(-R "$t/aar/res/$name.zip")
    fi
    if [ -s "$x/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
    fi
  done
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
rm -f "$t/aar/res/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$t/aar/res/app.zip"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o "$t/app.ap_" -I "$frw" --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$t/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  "${libs[@]}" -R "$t/aar/res/app.zip" "${assets[@]}"
cfg="$t/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.solrivex.finder
PROPS
