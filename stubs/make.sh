#!/usr/bin/env bash
# Stand-in material made in the build: the stub HTTPS server's certificate (also the tests'
# trust store), the app's signing key and another signer, and the packages the update stub
# serves, each made by aapt from this app's manifest and signed with jarsigner.
set -euo pipefail
out=$1 framework=$2
rm -rf "$out" && mkdir -p "$out"
key() { keytool -genkeypair -keystore "$out/$1" -storetype PKCS12 -storepass stubpass -keypass stubpass \
    -alias "$2" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" ${3:+-ext "$3"} >/dev/null 2>&1; }
key tls.p12 stub san=dns:updates.example,dns:app.example,ip:127.0.0.1
key signers.p12 app
key signers.p12 other
apk() { # name signer aapt-options…
    local name=$1 signer=$2; shift 2
    aapt package -f --replace-version -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F "$out/$name.apk" "$@" >/dev/null
    jarsigner -keystore "$out/signers.p12" -storepass stubpass -sigalg SHA256withRSA -digestalg SHA-256 \
        "$out/$name.apk" "$signer" >/dev/null
}
apk installed app
apk update app --version-code 3
apk older app --version-code 1
apk foreign app --version-code 3 --rename-manifest-package top.mivitix.other
apk resigned other --version-code 3
