#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources/ from the text sources in tools/res/.

Run from anywhere: python3 tools/make_resources.py   (stdlib only; the output is byte-identical on every run)

Packs (/1 .. /15) are one block each:
  u16 entryCount, u16 blockCount=1, u16 blockStart=0, u32 offset[entryCount+1] (absolute in the file), entries.
  Every entry starts with one byte (lastByte, always 0) before its payload.
Sprite payload (Sprite.load), little-endian:
  u8 paletteCount, u32 colour[paletteCount] (0xRRGGBB), u16 moduleCount {u16 w, u16 h},
  u16 frameCount {u8 parts {u16 module, s16 dx, s16 dy, u8 flags}}, u16 animCount {u8 steps {u16 frame, u8 ticks}}.
"""
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, 'res')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def src(name, raw=False):
    with open(os.path.join(RES, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and (raw or not l.startswith('#'))]


def pack(entries):
    """entries: payloads (bytes); each is written as lastByte 0 + payload."""
    data = [b'\0' + e for e in entries]
    pos = 6 + 4 * (len(data) + 1)
    offs = [pos]
    for d in data:
        pos += len(d)
        offs.append(pos)
    return struct.pack('<HHH', len(data), 1, 0) + struct.pack('<%dI' % len(offs), *offs) + b''.join(data)


def rng(s):
    a, _, b = s.partition('-')
    return range(int(a), int(b or a) + 1)


def sprites():
    """Reads sprites.txt; returns {(pack, entry): payload}."""
    specs, sizes, marks = {}, {}, {}
    for l in src('sprites.txt'):
        w = l.split()
        if w[0] == 'sprite':
            for e in rng(w[2]):
                specs[(int(w[1]), e)] = w[3:]
        elif w[0] == 'mark':
            for f in rng(w[3]):
                marks.setdefault((int(w[1]), int(w[2]), f), []).append([int(v) for v in w[4:8]])
        else:  # size
            for f in rng(w[3]):
                sizes[(int(w[1]), int(w[2]), f)] = [int(v) for v in w[4:8]]
    out = {}
    for (p, e), w in specs.items():
        nf, na, ns, fw, fh, dx, dy = [int(v) for v in w[:7]]
        cols = [int(c, 16) if c != 'auto' else auto_colour(p, e) for c in w[7:]]
        frames = [sizes.get((p, e, f), [fw, fh, dx, dy]) for f in range(nf)]
        b = struct.pack('<B%dI' % len(cols), len(cols), *cols)
        extra = [(f, m) for f in range(nf) for m in marks.get((p, e, f), [])]
        mods = frames + [m for _, m in extra]
        b += struct.pack('<H', len(mods)) + b''.join(struct.pack('<HH', f[0], f[1]) for f in mods)
        b += struct.pack('<H', nf)
        for i, f in enumerate(frames):
            parts = [(i, f)] + [(nf + j, m) for j, (g, m) in enumerate(extra) if g == i]
            b += struct.pack('<B', len(parts)) + b''.join(struct.pack('<HhhB', k, m[2], m[3], 0) for k, m in parts)
        b += struct.pack('<H', na)
        for a in range(na):
            b += struct.pack('<B', ns) + b''.join(struct.pack('<HB', (a + k) % nf, 4) for k in range(ns))
        out[(p, e)] = b
    return out


def auto_colour(p, e):
    h = (e * 0.618 + p * 0.3) % 1.0  # golden-ratio hues: neighbouring entries differ
    r, g, b = [int(200 * max(0, min(1, abs((h * 6 + k) % 6 - 3) - 1))) + 40 for k in (0, 4, 2)]
    return r << 16 | g << 8 | b


def strings(n):
    """tools/res/stringsN.txt -> string block: u32 k, u32 end[k] (relative to the data), UTF-8 text."""
    t = {}
    for l in src('strings%d.txt' % n):
        i, _, s = l.partition(' ')
        t[int(i)] = s.replace('\\n', '\n')
    k = max(t) + 1
    texts = [t.get(i, '-').encode('utf-8') for i in range(k)]
    ends, e = [], 0
    for s in texts:
        e += len(s)
        ends.append(e)
    b = struct.pack('<I%dI' % k, k, *ends) + b''.join(texts)
    assert len(b) <= 32767
    return b


# map letter -> type, first id, flags, health, width, height, param
# record (11 x s16): type, status, subStatus, x (centre px), y (feet px), health, flags, id, width, height, param
ACTOR = {'P': (0, 1, 1, 0, 16, 24, 0), 'T': (4, 40, 0, 0, 40, 40, 2), 'E': (1, 10, 1, 0, 16, 24, 0),
         'I': (2, 20, 1, 0, 12, 12, 0), 'X': (3, 30, 1, 0, 40, 40, 1), 'C': (5, 50, 0, 0, 20, 200, 0)}


ARGS = {11: 2, 12: 2, 21: 2, 31: 2, 41: 2, 37: 1, 38: 2, 39: 3, 100: 3, 101: 1, 102: 1, 103: 0, 104: 1,
        105: 1, 106: 2, 107: 2}


def stage(n):
    """tools/res/stageN.txt -> the 10 entries of a stage file."""
    lines = src('stage%d.txt' % n, True)  # map rows start with '#', so comments end at 'map'
    m = lines.index('map')
    rows, scenes = lines[m + 1:], [l for l in lines[:m] if l.startswith('scene')]
    w, h = len(rows[0]), len(rows)
    assert w >= 16 and h >= 11 and all(len(r) == w for r in rows)
    coll, bot, top, actors, ids = bytearray(), bytearray(), bytearray(), [], {}
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            coll.append(20 if c in '#=' else 0)
            # bottom (foreground, drawn second): walls, platforms and the small decoration mark
            bot.append({'#': 0, '=': 1, 'c': 2}.get(c, 255))
            # top (background, drawn first): every cell gets a full tile, because drawTiles paints
            # into a wrapping buffer and a cell empty (255) in both layers would keep stale pixels
            top.append(0 if c == 'c' else 1)
            if c in ACTOR:
                t, i0, fl, hp, aw, ah, par = ACTOR[c]
                ids[c] = ids.get(c, i0 - 1) + 1
                actors.append((t, 0, 0, 20 * x + 10, 20 * (y + 1), hp, fl, ids[c], aw, ah, par))
    actors.sort(key=lambda a: 'PTEIXC'.index('PEIXTC'[a[0]]))  # player first, then by kind in map order
    recs = b''.join(struct.pack('<b11h', 11, *a) for a in actors)
    sc = struct.pack('<b', len(scenes))
    for l in scenes:
        off, _, cmds = l[5:].partition('=')
        body = b''
        cmds = [c.split() for c in cmds.split(';')]
        for c in cmds:  # each op takes 16-bit args, as many as the parser (loadStep 8) skips
            assert len(c) - 1 == ARGS[int(c[0])], c
            body += struct.pack('<B%dh' % (len(c) - 1), *[int(v) for v in c])
        # scene: u16 offset, s8 scripts, 2 spare; script: kind 0, spare, s16 blocks; block: s16 tick, s8 count
        sc += struct.pack('<HbxxBxhhb', int(off), 1, 0, 1, 0, len(cmds)) + body
    size = struct.pack('<HH', w, h)
    attr = bytes((w * h + 3) // 4)
    return [recs, bytes(coll), size, bytes(bot), size, attr, sc, bytes(top), size, attr]


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def wav(n=100):
    """Silent RIFF PCM, 8 kHz, 8-bit, mono."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def main():
    sp = sprites()
    # /1 #0: readValue short[256] (header 0x19: short[], u16 count, s16 values): char code -> glyph module
    glyphs = [c - 32 if 32 <= c < 127 else -1 for c in range(256)]
    files = {
        '0': b'\0',  # loadChunks: no chunks
        '1': pack([struct.pack('<BH256h', 0x19, 256, *glyphs), sp[(1, 1)]]),
        '2': pack([sp[(2, e)] for e in range(5)]),
        '3': pack([sp[(3, e)] for e in range(33)]),
        '4': pack([sp[(4, e)] for e in range(31)]),
        '12': pack([strings(b) for b in range(9)]),
        '13': pack([sp[(13, e)] for e in range(4)]),
        # /14: 256 x s32 sine table, scale 256 (fixedOne), index = degrees * 256 / 360
        '14': pack([struct.pack('<256i', *[int(round(256 * math.sin(i * math.pi / 128))) for i in range(256)])]),
        '15': pack([wav()] * 32),
        'logo.png': png(64, 32, (0xC0, 0x30, 0x30)),
        'u.png': png(32, 32, (0x30, 0x80, 0xC0)),
    }
    for s in range(7):
        files[str(5 + s)] = pack(stage(s))
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-9s %6d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
