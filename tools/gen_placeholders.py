#!/usr/bin/env python3
"""Writes the placeholder art and sound that stand in for the game's missing assets.

Art: one flat single-colour PNG per sheet named in src/main/resources/sprites.txt, as large as the
sheet (frames per row x frame width by sheet rows x frame height), coloured by resource group, so
each sprite shows as a box of its real size. Sound: one silent MIDI file per sound id the game
plays, src/main/resources/snd/<id>.mid.

usage: tools/gen_placeholders.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# colour by resource group
COLOURS = {
    1: (150, 200, 240), 3: (120, 150, 200), 5: (200, 170, 120),       # backgrounds, world sheets
    2: (120, 90, 60), 4: (90, 90, 100), 6: (180, 140, 80),             # terrain sheets
    7: (240, 240, 200), 8: (230, 230, 230), 10: (170, 170, 180),       # markers, effects, parts
    12: (110, 130, 150), 13: (100, 100, 120), 14: (150, 120, 90),      # pillars
    15: (120, 100, 80), 16: (210, 60, 50), 17: (245, 245, 250),        # debris, vehicles, actors
    18: (60, 70, 90), 19: (255, 255, 255), 20: (80, 80, 80),           # interface, particles
}

SOUNDS = list(range(0, 15)) + [17, 18, 19, 20, 22, 37]


def png(path, width, height, rgb):
    row = b'\0' + bytes(rgb) * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n')
        f.write(chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)))
        f.write(chunk(b'IDAT', raw))
        f.write(chunk(b'IEND', b''))


def silent_midi(path):
    # format 0, one track, 96 ticks per quarter: a quarter note of silence, then end of track
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    with open(path, 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96))
        f.write(b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    sheets = {}
    with open(os.path.join(ROOT, 'sprites.txt')) as f:
        for line in f:
            if not line.strip() or line.startswith('#'):
                continue
            rid, image, per_row, rows, flags, w, h, dx, dy, group = [int(v) for v in line.split()]
            old = sheets.get(image, (0, 0, group))
            sheets[image] = (max(old[0], max(1, per_row) * w), max(old[1], max(1, rows) * h), group)
    os.makedirs(os.path.join(ROOT, 'img'), exist_ok=True)
    for image, (width, height, group) in sorted(sheets.items()):
        png(os.path.join(ROOT, 'img', '%d.png' % image), width, height, COLOURS.get(group, (128, 128, 128)))
    os.makedirs(os.path.join(ROOT, 'snd'), exist_ok=True)
    for sound in SOUNDS:
        silent_midi(os.path.join(ROOT, 'snd', '%d.mid' % sound))
    print(len(sheets), 'images and', len(SOUNDS), 'sounds written')


if __name__ == '__main__':
    main()
