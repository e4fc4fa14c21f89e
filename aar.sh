#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# links their res with the app's and Capacitor's into target/app.apk and the libraries' R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt knows API 29 and the long form of ids only.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/"android:lStar"/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
    -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
    -m -J target/generated-sources/r --custom-package ${packages%%:*} --extra-packages ${packages#*:}
# core's classes read the framework's lStar, which has no index here: they get the library's own.
find target/generated-sources/r -name R.java -exec sed -i \
    's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\1android_lStar = \2;/' {} +
