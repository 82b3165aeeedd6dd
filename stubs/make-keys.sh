#!/bin/bash
# Makes the key of the game-backend stand-in (stubs/standin/GameServer.java) for local runs and tests:
#   <outdir>/standin.p12        server key, PKCS12, password "standin", self-signed
#   <outdir>/standin-trust.p12  trust store holding only its certificate, PKCS12, password "standin"
# The certificate names every host directly under .example (AndroidAsync's check rejects *.example)
# and uses wildcards one level deeper; steamcommunity.com is for the OpenID stand-in (SteamOpenId). Does nothing when both files exist.
set -e
out="${1:?usage: make-keys.sh <outdir>}"
key="$out/standin.p12"
trust="$out/standin-trust.p12"
if [ -f "$key" ] && [ -f "$trust" ]; then
    exit 0
fi
mkdir -p "$out"
rm -f "$key" "$trust" "$out/standin.crt"
san="dns:api.example,dns:api-test.example,dns:auth.example,dns:auth-test.example"
san="$san,dns:test-api.example,dns:test-auth.example,dns:sdk.example,dns:sdk-test.example"
san="$san,dns:sdk-api.example,dns:pay.example,dns:pay-test.example,dns:staging.example"
san="$san,dns:game-one.example,dns:game-two.example,dns:steamcommunity.com"
san="$san,dns:*.sdk.example,dns:*.sdk-api.example,dns:*.gamesvc.example,dns:*.gamesdk.example"
san="$san,dns:*.service-host.example,dns:*.studio.example"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=standin game backend" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$key" -storepass standin -keypass standin
keytool -exportcert -rfc -alias standin -keystore "$key" -storepass standin -file "$out/standin.crt"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" \
    -storetype PKCS12 -keystore "$trust" -storepass standin
