#!/usr/bin/env bash
# Unpacks the .aar files into target/classes and makes R with aapt (run by Maven in generate-sources).
set -e
cd "$(dirname "$0")/.."
aar=target/aar
mkdir -p target/classes target/generated-sources/r
for name in support-v4 circleimageview monitor; do
	rm -rf "$aar/$name" && mkdir -p "$aar/$name"
	(cd "$aar/$name" && jar xf "../$name.aar")
done
for jar in "$aar/support-v4/classes.jar" "$aar/support-v4/libs/internal_impl-23.1.1.jar" "$aar/circleimageview/classes.jar"; do
	(cd target/classes && jar xf "../../$jar")
done
aapt package -f -m --auto-add-overlay --extra-packages de.hdodenhof.circleimageview \
	-M src/main/AndroidManifest.xml -S src/main/res -S "$aar/circleimageview/res" \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
