#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run from pom.xml at generate-sources:
# puts each AAR's classes on the class paths (target/classes), builds the resource table and the R
# classes of the app and its libraries with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/test-classes/com/android/tools

res_args=()
packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
        if [ -d "$dir/res" ]; then
            # aapt1 reads neither <id name="x"/> nor attributes newer than its framework (lStar, API 31).
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        fi
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

# aapt1's framework (API 29) has no android:dataExtractionRules (API 31): it compiles a copy without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M $t/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I $framework -F $t/beep.ap_
# The app's own R.java, with its pinned ids, is in src/main/java.
rm -f $t/generated-sources/r/com/pelbevio/beep/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/beep.ap_
android_custom_package=com.pelbevio.beep
EOF
