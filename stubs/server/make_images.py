#!/usr/bin/env python3
"""Writes the stand-in server's placeholder files into data/www: solid-colour PNGs, one GIF and
two tiny video placeholders. Run again after editing the list below: python3 make_images.py"""
import os, struct, zlib

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'www')

PNGS = {  # name: (width, height, (r, g, b))
    'logo_daily': (96, 96, (200, 40, 40)), 'logo_herald': (96, 96, (30, 90, 160)),
    'logo_morning': (96, 96, (240, 160, 20)), 'logo_vk': (96, 96, (70, 110, 160)),
    'logo_arena': (96, 96, (20, 140, 60)), 'logo_goal': (96, 96, (0, 120, 120)),
    'logo_track': (96, 96, (150, 60, 150)), 'logo_gadget': (96, 96, (60, 60, 60)),
    'logo_tube': (96, 96, (220, 20, 20)), 'ava42': (96, 96, (230, 120, 160)),
    'app_weather': (96, 96, (90, 170, 230)), 'app_radio': (96, 96, (250, 120, 40)),
    'picto_showcase': (48, 48, (250, 190, 0)), 'picto_news': (48, 48, (40, 40, 40)),
    'picto_sport': (48, 48, (20, 140, 60)), 'picto_tech': (48, 48, (60, 80, 200)),
    'picto_white': (48, 48, (255, 255, 255)),
    'photo1': (320, 180, (120, 170, 90)), 'photo2': (320, 180, (110, 130, 180)),
    'photo3': (320, 180, (200, 210, 225)), 'photo4': (320, 180, (170, 120, 80)),
    'photo5': (320, 180, (40, 50, 90)), 'photo6': (320, 180, (220, 180, 120)),
    'photo7': (320, 180, (90, 140, 60)), 'photo8': (320, 180, (180, 60, 60)),
    'sq1': (160, 160, (230, 200, 80)), 'sq2': (160, 160, (80, 160, 200)), 'sq3': (160, 160, (200, 90, 140)),
}


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def gif(w, h, rgb):
    # 3-bit LZW codes; a clear code after every two pixels keeps the code width from growing.
    codes = []
    for i in range(w * h):
        if i % 2 == 0:
            codes.append(4)
        codes.append(0)
    codes.append(5)
    bits, nbits, out = 0, 0, bytearray()
    for c in codes:
        bits |= c << nbits
        nbits += 3
        while nbits >= 8:
            out.append(bits & 0xff)
            bits >>= 8
            nbits -= 8
    if nbits:
        out.append(bits)
    blocks = b''.join(bytes([len(out[i:i + 255])]) + out[i:i + 255] for i in range(0, len(out), 255))
    return (b'GIF89a' + struct.pack('<HHBBB', w, h, 0x80, 0, 0) + bytes(rgb) + b'\x00\x00\x00'
            + b',' + struct.pack('<HHHHB', 0, 0, w, h, 0) + b'\x02' + blocks + b'\x00;')


def write(name, data):
    path = os.path.join(WWW, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


for name, (w, h, rgb) in PNGS.items():
    write('img/%s.png' % name, png(w, h, rgb))
write('img/anim.gif', gif(80, 60, (250, 130, 30)))
# An MP4 "ftyp" box alone: enough for a URL to name a video file.
for name in ('review1', 'review2'):
    write('video/%s.mp4' % name, struct.pack('>I', 24) + b'ftypisom' + struct.pack('>I', 512) + b'isommp41')
