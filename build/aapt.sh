#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes.jar on the class
# paths, makes R for the app and the support libraries, and the resources apk that Robolectric reads.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools" "$gen"

for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$aars/$name"
    (cd "$aars/$name" && unzip -qo "$aar")
done

res_args=()
packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -f "$dir/classes.jar" ]; then
        # androidx.test belongs to the tests alone (surefire adds test-libs; kept out of test-classes, where tests are looked for)
        case $name in androidx.test*) out=$target/test-libs ;; *) out=$target/classes ;; esac
        unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.ap_"
# the given com.parse.mobitaxi.Manifest stays the only one
rm -f "$gen/com/parse/mobitaxi/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.parse.mobitaxi
PROPS
