#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and puts their classes on the class paths (the main ones in
# target/classes, the test ones in target/test-aar-classes, which surefire adds); runs Debian's
# aapt over the app's and the AARs' resources: R.java for the app and each library package, the
# resource apk, and the test_config.properties through which Robolectric finds them.
# Usage: build/aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(pwd)
res_args=(-S "$base/src/main/res")
packages=()

for kind in main test; do
  classes="$target/classes"
  [ "$kind" = test ] && classes="$target/test-aar-classes"
  mkdir -p "$classes"
  [ -d "$target/aars/$kind" ] || continue
  while IFS= read -r aar; do
    dir="$target/aar/$kind/${aar#"$target/aars/$kind/"}"
    dir=${dir%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit 11: the jar has no META-INF to leave out.
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]; fi
    done
    if [ "$kind" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(find "$target/aars/$kind" -name '*.aar' | sort)
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obriria.mobilereset
PROPS
