#!/usr/bin/env bash
# Stand-in media for the provider stand-in (stubs/provider.py), made with Debian's ffmpeg test sources.
# Writes stubs/media/ (git-ignored); files already there are kept. Usage: stubs/media.sh [--force]
set -euo pipefail
cd "$(dirname "$0")"
[ "${1:-}" = --force ] && rm -rf media
mkdir -p media/logo media/poster media/hls
cd media
ff() { ffmpeg -hide_banner -loglevel error -y "$@"; }
# H.264 video with a 1 s keyframe interval + stereo AAC; $1 = seconds, $2 = WxH, $3 = video bitrate, rest = output
av() {
  local t=$1 s=$2 b=$3; shift 3
  ff -f lavfi -i "testsrc2=size=$s:rate=25:duration=$t" -f lavfi -i "sine=frequency=440:sample_rate=48000:duration=$t" \
     -filter_complex "[1:a]aformat=channel_layouts=stereo[a]" -map 0:v -map "[a]" \
     -c:v libx264 -preset veryfast -profile:v main -pix_fmt yuv420p -b:v "$b" -maxrate "$b" -bufsize "$b" -g 25 \
     -c:a aac -b:a 96k "$@"
}
[ -s live.ts ]     || av 10 640x360 900k -f mpegts live.ts                 # live channels (looped by the server)
[ -s movie.mp4 ]   || av 30 640x360 900k -movflags +faststart movie.mp4    # films and episodes
[ -s archive.ts ]  || av 120 480x270 400k -f mpegts archive.ts            # catch-up (timeshift)
[ -s film10.mkv ]  || av 600 320x180 200k -reserve_index_space 65536 film10.mkv  # the --conn-check film
if [ ! -s hls/index.m3u8 ]; then                                           # HLS, AES-128 segments
  openssl rand 16 > hls/key.bin
  printf '/media/hls/key.bin\nhls/key.bin\n%s\n' "$(openssl rand -hex 16)" > hls/keyinfo
  ff -i live.ts -c copy -f hls -hls_time 2 -hls_playlist_type vod -hls_key_info_file hls/keyinfo \
     -hls_segment_filename 'hls/seg_%03d.ts' -hls_base_url /media/hls/ hls/index.m3u8
fi
for c in red green blue orange purple teal gray gold; do                  # logos and posters
  [ -s "logo/$c.png" ]   || ff -f lavfi -i "color=c=$c:size=256x256" -frames:v 1 "logo/$c.png"
  [ -s "poster/$c.png" ] || ff -f lavfi -i "color=c=$c:size=200x300" -frames:v 1 "poster/$c.png"
done
