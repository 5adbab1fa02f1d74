#!/usr/bin/env bash
# Stand-in APKs: makes target/stubs/apks/ with small APKs (a manifest only, by aapt) signed by
# apksigner with keys made here: app-signer.p12/.pem is the installed app's signer (./start gives
# the .pem to the host as quest.side.vr.host.signer), other-signer.p12 someone else's, casting-signer
# the headset's casting service's (casting.apk, the service Mover needs, and casting-stub.apk, an
# old system copy without it). Served by ApkDownloadSite; used by the tests. Run by the build.
# The store CDN's packages go to target/stubs/store-api/files/ (served by StoreCdnSite): the catalogue's
# APKs and the zip's (its OBB beside it), and the app's update at the version that apps.json announces.
set -e
cd "$(dirname "$0")/../.."
out=target/stubs/apks
[ "$(cat $out/done 2>/dev/null)" = "$(cksum < stubs/remote/apks.sh)" ] && exit 0
store=target/stubs/store-api/files
mkdir -p $out $store && rm -f $out/* $store/*
for key in app-signer other-signer casting-signer; do
  keytool -genkeypair -alias $key -keyalg RSA -keysize 2048 -validity 3650 -dname CN=$key \
    -keystore $out/$key.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
done
keytool -exportcert -alias app-signer -keystore $out/app-signer.p12 -storepass changeit -rfc -file $out/app-signer.pem
# apk <file> <package> <versionCode> <versionName> <key> [application elements]
apk() {
  mkdir -p $out/src && cat > $out/src/AndroidManifest.xml <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2"
    android:versionCode="$3" android:versionName="$4">
  <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="34" />
  <application android:hasCode="false" android:label="$2">$6</application>
</manifest>
XML
  aapt package -f -M $out/src/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $out/$1
  apksigner sign --ks $out/$5.p12 --ks-pass pass:changeit --v1-signing-enabled false --v4-signing-enabled false $out/$1
}
apk melredor-61.apk quest.side.vr 61 2.1.2 app-signer
apk melredor-61-other-signer.apk quest.side.vr 61 2.1.2 other-signer
apk sample.apk quest.side.sample 1 1.0 other-signer
casting=com.oculus.magicislandcastingservice
apk casting.apk $casting 839205053 stand-in casting-signer '<service android:name=".CastingService" android:exported="true" />'
apk casting-stub.apk $casting 1 stub casting-signer
for game in beat-garden quiet-cabin orbit-lab; do apk ../store-api/files/$game.apk com.example.${game/-/} 1 1.0 other-signer; done
apk ../store-api/files/melredor-2.2.0.apk quest.side.vr 61 2.2.0 app-signer
echo 'stand-in obb: orbit lab' > $store/main.1.com.example.orbitlab.obb
(cd $store && jar -c -M -f orbit-lab.zip main.1.com.example.orbitlab.obb orbit-lab.apk && rm main.1.* orbit-lab.apk)
rm -rf $out/src && cksum < stubs/remote/apks.sh > $out/done
