#!/usr/bin/env bash
# Stand-in keystores for trying and testing the packager; they hold no real keys.
# stubs/sender.jks stands for the sender's own key pair (in real use one issued by a CA).
# stubs/irs.jks stands for the receiving tax authority's certificate; it keeps its private key,
# so that a package made for it can be opened and checked.
# Each is a 2048-bit RSA key pair with a self-signed SHA256withRSA certificate, its key password
# equal to the store password, under the aliases and passwords that settings.cfg names.
# A keystore that exists already is left alone.
set -e
cd "$(dirname "$0")"
keystore() {
    [ -f "$1.jks" ] || keytool -genkeypair -alias "$1" -dname "CN=$1" -keyalg RSA -keysize 2048 \
        -sigalg SHA256withRSA -validity 9999 -storetype JKS -keystore "$1.jks" \
        -storepass changeit -keypass changeit
}
keystore sender
keystore irs
