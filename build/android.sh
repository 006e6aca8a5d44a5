#!/bin/sh
# Called by pom.xml at generate-sources: unpacks the aar and apklib libraries that Maven copied to
# target/libs, puts the aars' classes on the classpath, and builds the resource apk with aapt2,
# giving each resource the id that src/main/java/cn/net/calmerio/mcip/R.java holds for it.
set -e
libs=target/libs
aapt=target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes "$aapt/flat"

for f in "$libs"/*.aar "$libs"/*.apklib; do
    d="${f%.*}-${f##*.}"
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
    # the test libraries' classes go on the test classpath through surefire (pom.xml); the apklib
    # brings Java sources, which pom.xml compiles
    case "$d" in
        */monitor-aar|*/espresso-idling-resource-aar|*-apklib) ;;
        *) (cd target/classes && jar xf "../../$d/classes.jar") ;;
    esac
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$aapt/flat/$(basename "$d").zip"
    fi
done
aapt2 compile --dir src/main/res -o "$aapt/flat/app.zip"

awk '/static final class/ { type = $5 }
     /static final int [A-Za-z0-9_]+ = 0x/ { sub(";", "", $7); print "cn.net.calmerio.mcip:" type "/" $5 " = " $7 }' \
    src/main/java/cn/net/calmerio/mcip/R.java > "$aapt/stable-ids.txt"

overlays=""
for z in "$aapt"/flat/*.zip; do [ "$z" = "$aapt/flat/app.zip" ] || overlays="$overlays -R $z"; done
rm -rf "$aapt/java"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --stable-ids "$aapt/stable-ids.txt" --auto-add-overlay -o "$aapt/resources.apk" \
    $overlays -R "$aapt/flat/app.zip" \
    --java "$aapt/java" --extra-packages cn.pedant.SweetAlert:com.pnikosis.materialishprogress:com.handmark.pulltorefresh.library
# the app keeps its own R.java
rm -rf "$aapt/java/cn/net/calmerio/mcip"
