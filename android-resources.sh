#!/usr/bin/env bash
# Called by the build (pom.xml) with the path of every resolved AAR. Unpacks each AAR, puts its
# classes in target/classes, links src/main/res with the AARs' res through Debian's aapt into
# target/resources.ap_, compiles every R class and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars gen=target/generated-sources/r
rm -rf "$out" "$gen" && mkdir -p "$out" "$gen" target/classes target/test-classes/com/android/tools
res=() packages=()
for aar in "$@"; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="…"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" -F target/resources.ap_
javac -nowarn -d target/classes $(find "$gen" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.evrorex.level
PROPS
