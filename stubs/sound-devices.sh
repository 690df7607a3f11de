#!/usr/bin/env bash
# Stand-in sound devices for the stand-in host (no sound card here): a PulseAudio daemon with two
# null sinks. "melberex_speaker" is the default output; record what the mod plays from its monitor:
#   parec -d melberex_speaker.monitor --file-format=wav out.wav
# "melberex_mic" is a mic feed whose monitor is the default input; what is played into it is what
# the mic hears:  paplay -d melberex_mic tone.wav
set -e
if ! command -v pulseaudio >/dev/null || ! command -v paplay >/dev/null; then
  apt-get update -qq >/dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pulseaudio pulseaudio-utils >/dev/null
fi
if ! pactl info >/dev/null 2>&1; then
  pulseaudio --daemonize=yes --exit-idle-time=-1 -n --log-target=stderr \
    --load=module-native-protocol-unix 2>/dev/null
  for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
if ! pactl list short sinks | grep -q melberex_speaker; then
  pactl load-module module-null-sink sink_name=melberex_speaker sink_properties=device.description=MelbeRex-Speaker >/dev/null
  pactl load-module module-null-sink sink_name=melberex_mic sink_properties=device.description=MelbeRex-Mic-Feed >/dev/null
fi
pactl set-default-sink melberex_speaker
pactl set-default-source melberex_mic.monitor
