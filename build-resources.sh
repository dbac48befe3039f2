#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: Maven puts no AAR on a class path, so this unpacks
# the AARs that target/aar/ holds (main ones: classes into target/classes; test ones into
# target/test-classes), then Debian's aapt makes R for the app and each library, and the
# resources apk that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

res=(-S src/main/res)
packages=()
for kind in main test; do
    out="$T/classes"
    [ "$kind" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 10 reads none of these three forms: rewrite them in the unpacked copy
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            # androidx.cardview's R is the project's own (src/main/java/androidx/cardview/R.java)
            [ "$package" != androidx.cardview ] && packages+=("$package")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=vellemex.timetracking
PROPS
