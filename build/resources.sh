#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root, after the AARs are copied to target/aars.
# Puts each AAR's classes on the class path, makes R.java and the compiled resources with aapt,
# and tells Robolectric where they are.
set -e
t=target
manifest=src/main/AndroidManifest.xml
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

# unzip -x 'META-INF/*' exits 11 when a jar holds nothing else
classes_into() { unzip -qq -o "$1" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }

res=()
pkgs=()
for aar in $t/aars/main/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && classes_into "$d/classes.jar" $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in $t/aars/test/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && classes_into "$d/classes.jar" $t/test-classes
done

aapt package -f -m --auto-add-overlay -M $manifest -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $manifest | head -n 1)
EOF
