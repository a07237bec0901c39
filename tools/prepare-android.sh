#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), from the project root, with framework-res.apk as $1.
# Unpacks the classes of every AAR that the dependency plugin copied to target/aar (main AARs into
# target/classes, test-only AARs into target/test-classes), then runs Debian's aapt once over
# src/main/res and the main AARs' res. That writes com.example.R and each library's R to
# target/generated-sources/r and the resource table to target/resources.ap_, which Robolectric
# loads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res="$1"
target="$PWD/target"
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for kind in main test; do
  classes="$target/classes"
  [ "$kind" = test ] && classes="$target/test-classes"
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$kind/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name="x"/> and the android:lStar attribute, which API 29 lacks.
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

# androidx.core links against R.styleable.ColorStateListItem_android_lStar: give it the index of
# the lStar attribute that stayed.
for r in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r"); do
  index=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);.*/\1/p' "$r")
  sed -i "s/\(public static final int ColorStateListItem_lStar = [0-9]*;\)/\1\n        public static final int ColorStateListItem_android_lStar = $index;/" "$r"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
PROPS
