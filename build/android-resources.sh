#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs onto the class paths and runs aapt over the app's and their resources.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=()
packages=io.github.brasarix.lexi
for scope in main test; do
  [ "$scope" = main ] && classes="$target/classes" || classes="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name=".."/> and framework-res (API 29) has no android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
      resources+=(-S "$dir/res")
      package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$package" ] && packages="$packages:$package"
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# framework-res (API 29) has no android:dataExtractionRules (API 31): aapt reads the manifest without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${resources[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
# The committed R.java stays the app's R class.
rm -rf "$target/generated-sources/r/io/github/brasarix/lexi"
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/$target/AndroidManifest.xml
android_custom_package=io.github.brasarix.lexi
PROPS
