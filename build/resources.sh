#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root, after the AARs are copied to target/aars.
# Puts each AAR's classes on the class path, makes R.java and the compiled resources with aapt,
# and tells Robolectric where they are.
set -e
t=target
manifest=src/main/AndroidManifest.xml
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# Unpacks an AAR into d=target/aar/<name>, and its classes into the folder given.
unpack() {
    d=$t/aar/$(basename "$1" .aar)
    rm -rf "$d"
    unzip -q -o "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        # unzip -x 'META-INF/*' exits 11 when a jar holds nothing else
        unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]
    fi
}

res=()
pkgs=()
for aar in $t/aars/main/*.aar; do
    unpack "$aar" $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(package_of "$d/AndroidManifest.xml")")
done
for aar in $t/aars/test/*.aar; do
    unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay -M $manifest -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF2
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(package_of $manifest)
EOF2
