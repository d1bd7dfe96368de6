#!/bin/sh
# Starts AffectiveSpeech from the project root (it plays single.wav from there); build first with mvn package.
cd "$(dirname "$0")" && exec java -Dfreetts.voices=com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory -cp "target/classes:target/lib/*" edu.zalnero.cs.l3d.clever.affect.AffectiveSpeech "$@"
