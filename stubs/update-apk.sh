#!/bin/sh
# A stand-in for the app's release build, not a real Lexi APK: makes FOLDER/Lexi-vVERSION-preview.apk
# for the release stand-in (release-server.py), an update as AppUpdates checks it: this app's
# package, a higher versionCode and the versionName of the tag, in a manifest packaged with
# Debian's aapt, zipaligned and signed with apksigner (v2 scheme) by the key in KEYDIR (made on
# first use). The key's certificate goes to KEYDIR/cert.der, for the start's -Dlexi.signer.
#
#   sh stubs/update-apk.sh FOLDER VERSION [KEYDIR]     e.g. sh stubs/update-apk.sh /tmp/releases 1.0.1
#
# Needs the Debian packages aapt, android-framework-res, zipalign, apksigner and default-jre (keytool).
set -e
folder=$1 version=$2 keys=${3:-/tmp/lexi-update-key}
[ -n "$folder" ] && [ -n "$version" ] || { echo "usage: $0 FOLDER VERSION [KEYDIR]" >&2; exit 2; }
mkdir -p "$folder" "$keys"
[ -f "$keys/key.p12" ] || keytool -genkeypair -keystore "$keys/key.p12" -storetype PKCS12 -storepass lexi-stand-in \
    -alias lexi -keyalg RSA -keysize 2048 -validity 365 -dname "CN=Lexi update stand-in" >/dev/null 2>&1
keytool -exportcert -keystore "$keys/key.p12" -storepass lexi-stand-in -alias lexi -file "$keys/cert.der" >/dev/null 2>&1
work=$(mktemp -d)
# versionCode from X.Y.Z, above the installed app's 1.
code=$(echo "$version" | awk -F. '{ print $1 * 10000 + $2 * 100 + $3 }')
cat > "$work/AndroidManifest.xml" <<EOF
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="io.github.brasarix.lexi.refactorcheck"
    android:versionCode="$code" android:versionName="$version-preview">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
    <application android:hasCode="false" />
</manifest>
EOF
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/plain.apk"
zipalign -f 4 "$work/plain.apk" "$work/aligned.apk"
apksigner sign --ks "$keys/key.p12" --ks-pass pass:lexi-stand-in --v1-signing-enabled false --v2-signing-enabled true \
    --v3-signing-enabled false --v4-signing-enabled false --out "$folder/Lexi-v$version-preview.apk" "$work/aligned.apk"
rm -r "$work"
echo "Wrote $folder/Lexi-v$version-preview.apk (versionCode $code), signed by $keys/key.p12"
echo "Its certificate: -Dlexi.signer=$keys/cert.der"
