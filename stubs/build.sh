#!/usr/bin/env bash
# Makes the update-server stand-in's data in target/stubs: its key and self-signed certificate for prod.api.example
# (also the tests' trust store), and client APKs signed (v1) with a key of their own.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs; rm -rf $out && mkdir -p $out
keytool -genkeypair -keystore $out/server.p12 -storepass stand-in -alias server -keyalg RSA -validity 3650 \
  -dname CN=prod.api.example -ext san=dns:prod.api.example
keytool -genkeypair -keystore $out/client.p12 -storepass stand-in -alias client -keyalg RSA -validity 3650 -dname CN=client
apk() { # package, version name, file
  mkdir -p $out/$1
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="2" android:versionName="%s"><application android:hasCode="false"/></manifest>' \
    "$1" "$2" > $out/$1/AndroidManifest.xml
  aapt package -f -M $out/$1/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $out/$3
  jarsigner -keystore $out/client.p12 -storepass stand-in $out/$3 client > /dev/null
}
apk com.tordatra.medikairos 2.0.0 client-2.0.0.apk
apk com.example.other 2.0.0 other-package.apk
