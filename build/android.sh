#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes (as an APK
# carries them), their res/ for aapt. Then Debian's aapt makes R.java for the app and every R package
# the code imports, and the resource APK. AARs that only the tests use go into target/test-classes.
set -euo pipefail
manifest=$1 res=$2 aars=$3 gen=$4 apk=$5 framework=$6 classes=$7 test_aars=$8 test_classes=$9
# R packages that the code imports besides the manifest's own
packages=com.valdanor.deliver.assignment:com.valdanor.deliver.personal:com.valdanor.deliver.schedule
packages=$packages:com.valdanor.almighty.sdk:com.valdanor.pinduoduo:com.valdanor.pinduoduo.fastjs
packages=$packages:com.valdanor.pinduoduo.app_base_entity:com.valdanor.pinduoduo.safemode
packages=$packages:com.valdanor.pinduoduo.app_base_ui
args=()
mkdir -p "$classes" "$gen"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "$dir/classes.jar")
        fi
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages=$packages:$pkg
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
    fi
done
rm -rf "$classes/META-INF"
mkdir -p "$test_classes"
for aar in "$test_aars"/*.aar; do
    name=$(basename "$aar")
    dir=${aar%.aar}
    if [ ! -f "$aars/$name" ] && [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$test_classes" && jar xf "$dir/classes.jar")
    fi
done
rm -rf "$test_classes/META-INF"
aapt package -f -m -J "$gen" -M "$manifest" -S "$res" "${args[@]}" --auto-add-overlay \
    --extra-packages "$packages" -I "$framework" -F "$apk"
