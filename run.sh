#!/usr/bin/env bash
# Builds the game (if needed) and starts it in MicroEmulator on a 240x320 screen.
set -euo pipefail
cd "$(dirname "$0")"

# Compile (incremental), generate the data packs, and write the emulator's classpath.
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt

# Started by class name, MicroEmulator has no JAD; the game reads the MIDlet-Version
# property (getAppProperty), so give it a descriptor with --propertiesjad.
MIDLET_VERSION=1.0.0
cat > target/GloftDEHO.jad <<EOF
MIDlet-1: GloftDEHO, , GloftDEHO
MIDlet-Name: GloftDEHO
MIDlet-Version: $MIDLET_VERSION
MicroEdition-Configuration: CLDC-1.1
MicroEdition-Profile: MIDP-2.0
EOF

exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
    --resizableDevice 240 320 GloftDEHO --propertiesjad target/GloftDEHO.jad
