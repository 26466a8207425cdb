#!/bin/bash
# Run by Maven before compiling. Maven puts no AAR on a class path, so each AAR that it copied to
# target/aars has its classes.jar unpacked into target/classes. Debian's aapt then links the app's
# resources with the support libraries' and CircularImageView's into target/resources.ap_ and writes
# R for the app and each of those libraries (androidx reads R built from the support resources);
# the R classes are compiled into target/classes, beside Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/gen" "$t/classes/com/android/tools"
res=() packages=androidx.appcompat:androidx.core
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    case $(basename "$aar") in com.android.support.*|com.mikhaellopez.*)
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.ap_" \
    --extra-packages "$packages"
javac -nowarn -source 8 -target 8 -d "$t/classes" $(find "$t/gen" -name '*.java')
cat > "$t/classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brideren.app
END
