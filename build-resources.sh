#!/bin/bash
# Run by Maven (generate-sources) in place of Gradle's Android plugin: writes BuildConfig for the
# server given as $1, unpacks the androidx AARs that the dependency plugin copied into target/aar,
# and links the app's and their resources with Debian's aapt into target/resources.ap_ and R classes.
set -e
server=$1
t=target
mkdir -p $t/generated-sources/buildconfig/com/sylarix/country/archives $t/generated-sources/r \
    $t/classes $t/test-classes/com/android/tools $t/aar/unpacked
sed "s#\${archives.server}#$server#" src/main/java-templates/com/sylarix/country/archives/BuildConfig.java \
    > $t/generated-sources/buildconfig/com/sylarix/country/archives/BuildConfig.java

unpack() { # AAR, folder its classes go to
    local dir=$t/aar/unpacked/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        unzip -qo "$1" -d "$dir"
        # aapt v1 does not know aapt2's <id name=".."/> shorthand
        [ -f "$dir/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res=() packages=()
for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
for aar in $t/aar/test/*.aar; do
    [ -f $t/aar/main/$(basename "$aar") ] || unpack "$aar" $t/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# The app's own R is committed, with the ids that res/values/public.xml pins
rm $t/generated-sources/r/com/sylarix/country/archives/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
