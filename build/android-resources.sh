#!/usr/bin/env bash
# Puts the AAR classes on the class paths, makes both R classes and the binary resources with aapt,
# and writes the settings Robolectric reads in place of the Android Gradle plugin's.
set -euo pipefail
base=$1; target=$2; aar=$target/aar
mkdir -p "$aar/x" "$aar/assets" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=za.org.zalvatro.meerkat
unpack() { # unpack <aar> <classes dir>
    local name dir; name=$(basename "$1" .aar); dir=$aar/x/$name
    rm -rf "$dir"; unzip -q -o "$1" -d "$dir"
    # Only the module files of META-INF: Kotlin finds top-level functions (core-ktx) through them.
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true; }
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$aar/assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
}
for f in "$aar"/compile/*.aar; do unpack "$f" "$target/classes"; done
for f in "$aar"/test/*.aar; do
    [ -f "$aar/compile/$(basename "$f")" ] || unpack "$f" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$aar/assets" -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$aar/assets
android_custom_package=za.org.zalvatro
PROPS
