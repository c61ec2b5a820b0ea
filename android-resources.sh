#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that the dependency plugin copied into
# target/aars (their classes into target/classes), runs Debian's aapt over the app's resources and
# the libraries' that read their own R, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
res=(-S src/main/res)
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    case "$name" in
        media3-ui-*|media3-exoplayer-[0-9]*|core-[0-9]*|recyclerview-[0-9]*|customview-poolingcontainer-*)
            [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay \
    --extra-packages androidx.media3.ui:androidx.media3.exoplayer:androidx.core:androidx.recyclerview:androidx.customview.poolingcontainer \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=dev.y5.stream
EOF
