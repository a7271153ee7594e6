#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder. Unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes into target/classes (on the
# compile and test class path), makes R for the app and each library with Debian's aapt, and tells
# Robolectric where the manifest and the compiled resources are.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
framework_res=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF"

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${res_args[@]}" --extra-packages "$extra_packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.talmera.whatsdeleted
EOF
