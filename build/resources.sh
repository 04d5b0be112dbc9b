#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run in generate-resources:
# unpacks the AARs copied by maven-dependency-plugin into the class folders,
# runs aapt once over the app's and the libraries' res (one set of ids for every R class),
# compiles the R classes and writes the file through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aars
rm -rf "$work" "$target/r"
mkdir -p "$work" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for scope in compile test; do
    [ "$scope" = compile ] && dest=$target/classes || dest=$target/test-classes
    for aar in "$target"/dependency/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt1 reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            res_args+=(-S "$dir/res")
        fi
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ "$scope" = compile ] && [ -n "$pkg" ] && packages+=("$pkg")
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/r" -F "$target/resources.ap_" --extra-packages "$extra"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.nordatix.downloader
EOF
