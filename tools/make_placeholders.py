#!/usr/bin/env python3
"""Writes placeholder graphics into src/main/resources/r/ (run from anywhere; rerun after edits).

Formats (readers in src/main/java/unnamed): png(id, w, h, argb) -> r/<id>.png, a flat colour or
rows of ARGB ints; frames(id, rects, groups, pivot) -> r/<id>, FrameData; tilemap(id, rows,
palette) -> r/<id>, TileMap (rows of palette indices); palette(id, colours) -> r/<id>, ARGB ints;
glyphs(id, height, table) -> r/<id>, FontEngine glyph table.

Fonts (GameCanvas.font(id) -> new FontRenderer(id).load(768, frame, glyphTable, true)):
  font 0 small: frame 0, glyphs 770;  font 1 large (same height, the focus colour): frame 1, glyphs 771;
  font 3 option: frame 2, glyphs 772; font 4 option selected: frame 3, glyphs 772;
  font 5 title: frame 4, glyphs 773.  Sheet image 768, its FrameData 769 (one frame per font).
Sprites (MathUtil.loadSprite(image, -1, anim, true)): 1792/1793 menu labels (8 sequences),
2313/2314 digits, 2315/2316 combo, 2318/2319 fire, 2320/2321 marker, 2562/2563 arrows,
9728/9729 net; ball image 2850 with its FrameData 1804.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


def png(id, w, h, argb):
    """argb: one colour for the whole image, or h rows of w ARGB ints."""
    rows = argb if isinstance(argb, list) else [[argb] * w] * h
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', (c << 8 | c >> 24) & 0xFFFFFFFF) for c in r)
                   for r in rows)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    write('%d.png' % id, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def frames(id, rects, groups=(), pivot=(0, 0)):
    """rects: (x, y, w, h) of each frame in the image; groups: (fps, loop, [frame indices])."""
    cols = [[r[0] for r in rects], [r[1] for r in rects], [r[2] for r in rects], [r[3] for r in rects],
            [0] * len(rects), [0] * len(rects), [r[2] for r in rects], [r[3] for r in rects],
            [pivot[0]] * len(rects), [pivot[1]] * len(rects)]
    # 3 skipped bytes, 1 = shorts already big-endian, frame count, group count
    out = bytes([0, 0, 0, 1, len(rects), len(groups)])
    out += b''.join(struct.pack('>h', v) for col in cols for v in col)
    if groups:
        size = lambda g, i: max(rects[f][i] for f in g[2])
        gcols = [[size(g, 2) for g in groups], [size(g, 3) for g in groups], [pivot[0]] * len(groups),
                 [pivot[1]] * len(groups)]
        out += b''.join(struct.pack('>h', v) for col in gcols for v in col)
        out += bytes(len(g[2]) for g in groups) + bytes(g[0] | (0x40 if g[1] else 0) for g in groups)
        for g in groups:  # frame indices, then per-frame flags and x, y offsets
            out += bytes(g[2]) + bytes(3 * len(g[2]))
    write(id, out)


def tilemap(id, rows, colours):
    """rows: lists of palette indices; colours: the map's ARGB palette, stored after the rows."""
    out = struct.pack('<xxHHH', len(rows[0]), len(rows), len(colours))
    for r in rows:
        i = 0
        while i < len(r):
            n = 1
            while i + n < len(r) and n < 128 and r[i + n] == r[i]:
                n += 1
            if n > 1:
                out += bytes([0x80 | n - 1, r[i]])
            else:
                while i + n < len(r) and n < 128 and r[i + n] != r[i + n - 1]:
                    n += 1
                out += bytes([n - 1] + r[i:i + n])
            i += n
    write(id, out + b''.join(struct.pack('>I', c) for c in colours))


def palette(id, colours):
    write(id, b''.join(struct.pack('>I', c & 0xFFFFFFFF) for c in colours))


def glyphs(id, height, table):
    """table: (char code, x in the font image, width) per glyph."""
    write(id, struct.pack('>BH', height, len(table)) + b''.join(struct.pack('>HHB', *t) for t in table))


# 3x5 pixel shapes, one octal digit per row (4 = left column); lower case uses the upper case ones
SHAPES = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ .,:!?-+\'/()%>', (
    '75557 26227 71747 71317 55711 74717 74757 71111 75757 75717 25755 65656 34443 65556 74647 74644 '
    '34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557 55552 '
    '55775 55255 55222 71247 00000 00002 00024 02020 22202 71202 00700 02720 22000 11244 12221 42224 '
    '51245 42124').split()))


def text_rows(chars, scale, colour):
    """Draws chars side by side (4 columns each with the gap) at scale; returns rows and x per char."""
    height = 5 * scale + 2
    rows = [[0] * (4 * scale * len(chars)) for _ in range(height)]
    for n, ch in enumerate(chars):
        for y, bits in enumerate(SHAPES[ch]):
            for x in range(3):
                if int(bits) >> (2 - x) & 1:
                    for py in range(scale):
                        for px in range(scale):
                            rows[1 + y * scale + py][(4 * n + x) * scale + px] = colour
    return rows


def fonts():
    chars = ''.join(SHAPES)
    specs = [(2, 0xFFFFFFFF, 770), (2, 0xFFFFE080, 771), (2, 0xFFFFFFFF, 772), (2, 0xFFFFD040, 772),
             (3, 0xFFFFE080, 773)]
    strips = [text_rows(chars, s, c) for s, c, _ in specs]
    width = max(len(s[0]) for s in strips)
    rows, rects = [], []
    for strip in strips:
        rects.append((0, len(rows), len(strip[0]), len(strip)))
        rows += [r + [0] * (width - len(r)) for r in strip]
    png(768, width, len(rows), rows)
    frames(769, rects)
    for scale, _, table in dict((t, (s, c, t)) for s, c, t in specs).values():
        entries = []
        for code in range(32, 127):
            ch = chr(code).upper()
            ch = ch if ch in SHAPES else '?'
            entries.append((code, 4 * scale * chars.index(ch), 4 * scale))
        glyphs(table, 5 * scale + 2, entries)


def strip(img, anim, count, w, h, colour, groups=(), pivot=(0, 0)):
    """count flat frames of w x h side by side, odd ones a shade off so frames can be told apart."""
    rows = [[colour ^ 0x202020 * (x // w & 1) for x in range(count * w)] for _ in range(h)]
    png(img, count * w, h, rows)
    frames(anim, [(i * w, 0, w, h) for i in range(count)], groups, pivot)


def sprites():
    strip(1792, 1793, 8, 10, 10, 0xFFC03020, [(4, True, [i]) for i in range(8)])
    digits = text_rows('0123456789', 2, 0xFFFFFFFF)
    png(2313, len(digits[0]), len(digits), digits)
    frames(2314, [(i * 8, 0, 8, len(digits)) for i in range(10)])
    strip(2315, 2316, 3, 24, 12, 0xFFD08020)
    strip(2318, 2319, 4, 32, 16, 0xFFE04010, [(8, True, [0, 1, 2, 3])], (16, 0))
    strip(2320, 2321, 9, 16, 6, 0xFF20A0E0, pivot=(8, 5))
    strip(2562, 2563, 4, 12, 12, 0xFFF0D020)
    strip(9728, 9729, 4, 16, 12, 0xFFD0D0D0, [(8, False, [0, 1, 2, 3])])
    png(2850, 10, 10, 0xFFE07020)
    frames(1804, [(0, 0, 10, 10)], [(10, True, [0])], (5, 5))


def menus():
    """Menu images (MainGameScreen and its widgets), sized for the 240x320 canvas."""
    for id in (2317, 260, 2048, 1794):  # splash backgrounds, menu background
        png(id, 240, 320, 0xFF203040 + (id % 7) * 0x101010)
    png(1795, 240, 20, 0xFF602020)  # header
    png(1796, 240, 22, 0xFF904020)  # title bar under the header
    png(1537, 56, 16, 0xFF404080)  # soft key button
    png(1797, 9, 6, 0xFFE0E0E0)  # scroll up, down
    png(1798, 9, 6, 0xFFA0A0A0)
    for id in (1799, 1800):  # left, right arrows; 1801/1802 focused
        png(id, 6, 9, 0xFFC0C0C0)
        png(id + 2, 6, 9, 0xFFFFD040)
    png(1536, 8, 8, 0xFFFFFF00)  # highlight on a team logo
    png(1803, 6, 6, 0xFF40E040)  # rating marker
    for team in range(34):  # team logos
        png(2816 + team, 32, 32, 0xFF000000 | (team * 0x3A5F17 + 0x405060) & 0xFFFFFF)
    png(262, 32, 32, 0xFFE0C020)  # achievement unlocked, locked
    png(263, 32, 32, 0xFF606060)
    for id in (1540, 1541, 1542):  # more-games product icons
        png(id, 24, 24, 0xFF2080C0 + (id - 1540) * 0x302000)


# ---- match (MatchScreen, Car, ActionStateMachine, Codec) ----
# Players: TileMap images coloured by palettes 3072 + k*2 + variant (k = skin or team id, variant
# 0 home red, 1 away blue). Every frame sits at (71, 90) of its image, the pivot MatchScreen
# subtracts, so the frame offset is 0; the group pivot puts the feet on the player's position and
# srcX/srcY of frame 0 (with delay/flags equal, so drawing ignores them) place the held ball.
# Animation event tables r/<1280 + slot>: int count, (int event, int 16.16 seconds, bool) each.
PLAYER_IMAGES = [5120, 5121, 5122, 6658, 5379, 5379, 5123, 5124, 5376, 5377, 5378, 5379, 5379, 5380, 5632,
                 5634, 5633, 5634, 5635, 5636, 5888, 5889, 5890, 5891, 5892, 6144, 6145, 6146, 6147, 6148, -1,
                 6400, 6401, -1, 6402, -1, 6656, 6658, 6658, 6657, 6658, 6659, 6912]
PLAYER_ANIMS = [5125, 5126, 5127, 6664, 5387, 5388, 5128, 5129, 5381, 5382, 5383, 5386, 5384, 5385, 5637,
                5642, 5638, 5639, 5640, 5641, 5893, 5894, 5895, 5896, 5897, 6149, 6150, 6151, 6152, 6153, -1,
                6403, 6404, -1, 6405, -1, 6660, 6665, 6666, 6661, 6662, 6663, 6913]
JUMP, END, PASS, STEAL, PUSH, ARC, LAYUP_RELEASE, DUNK_RELEASE = (
    1440277441, -1062034221, 1677192755, 296876602, -2022614817, 2001343022, 557322702, 574021816)
# slot: (frames at 8 fps, loop, [(event, ms)]); slots not listed loop 4 frames without events
EVENTS = {0: (4, True, [(JUMP, 50)]), 2: (6, False, [(JUMP, 100)]), 6: (6, False, [(END, 700)]),
          8: (6, False, [(END, 600)]), 10: (6, False, [(PUSH, 200), (END, 600)]),
          13: (6, False, [(STEAL, 250), (END, 600)]), 18: (16, False, [(END, 1900)]),
          19: (8, False, [(JUMP, 150), (LAYUP_RELEASE, 450), (END, 900)]),
          20: (4, False, [(PASS, 150), (END, 450)]), 21: (6, False, [(JUMP, 100)])}
for slot in range(22, 28):
    EVENTS[slot] = (6, False, [(END, 700)])
for slot in range(28, 43):
    EVENTS[slot] = (8, False, [(ARC, 200), (DUNK_RELEASE, 550), (END, 950)])
PW, PH = 18, 44


def player_frames(id, count, loop):
    n = count
    cols = [[71] * n, [90] * n, [PW] * n, [PH] * n, [-4] * n, [26] * n, [PW] * n, [PH] * n, [-4] * n, [26] * n]
    out = bytes([0, 0, 0, 1, n, 1]) + b''.join(struct.pack('>h', v) for col in cols for v in col)
    out += struct.pack('>hhhh', PW, PH, PW // 2, PH) + bytes([n, 8 | (0x40 if loop else 0)])
    write(id, out + bytes(range(n)) + bytes(3 * n))


def match():
    shape = [[1] * PW] * 10 + [[2] * PW] * 20 + [[3] * PW] * 14
    rows = [[0] * (71 + PW)] * 90 + [[0] * 71 + r for r in shape]
    for img in set(PLAYER_IMAGES) - {-1}:
        tilemap(img, rows, [0, 0xFFE0B090, 0xFFD03030, 0xFF202020])
    for slot, anim in enumerate(PLAYER_ANIMS):
        if anim == -1:
            continue
        count, loop, events = EVENTS.get(slot, (4, True, []))
        player_frames(anim, count, loop)
        write(1280 + slot, struct.pack('>i', len(events)) + b''.join(
            struct.pack('>ii?', e, ms * 65536 // 1000, False) for e, ms in events))
    for k in range(34):
        for v in (0, 1):
            palette(3072 + k * 2 + v, [0, (0xFFE0B090, 0xFF8A5A3A, 0xFFB07850)[k % 3],
                                       (0xFFD03030, 0xFF3050D0)[v], 0xFF202020])
    # ActionStateMachine 258: 14 x (duration ms, dunk points, name 171+n, anim, head, body, leg,
    # fallback, alternate, combo points, sticky, final); anim < 6 is trick 22+n, else dunk 28+n-6
    states = [(800, 0, n, n, 1000 + 300 * n) for n in range(6)] + \
             [(1000, 2, n, a, 3000) for n, a in zip(range(6, 13), (6, 7, 9, 10, 12, 14, 15))] + [(500, 0, 13, 16, 0)]
    write(258, b''.join(struct.pack('>12i', d, v, n, a, -1, -1, -1, -1, -1, p, 0, 0) for d, v, n, a, p in states))
    # Codec r/spots: 1 section of 10 spots for the side attacking +x, then the lanes' start spots
    spots = [(560000, -250000), (560000, 250000), (450000, -300000), (450000, 300000), (400000, 0),
             (330000, -200000), (330000, 200000), (520000, 0), (640000, -180000), (640000, 180000)]
    write('spots', struct.pack('>2i', 1, len(spots)) + b''.join(struct.pack('>3i', x, z, 16384) for x, z in spots)
          + struct.pack('>3i', 4, 7, 2))
    floor = [[0xFFFFFFFF if x in (2, 353) or y in (0, 139) else 0xFFA05020 if x < 90 and 40 <= y < 100
              else 0xFFC08040 for x in range(354)] for y in range(140)]
    png(1024, 354, 140, floor)
    png(1025, 240, 180, [[0xFF404050 ^ 0x101010 * ((x // 6 + y // 6) & 1) for x in range(240)] for y in range(180)])
    png(2851, 48, 60, [[0xFFFFFFFF if y < 30 and x > 40 else 0xFFFF6000 if y == 30 else 0 for x in range(48)]
                       for y in range(60)])
    png(2322, 80, 30, 0x80FF6000)
    png(2304, 240, 26, 0xC0102040)
    for img, colour in ((2305, 0xFF806060), (2306, 0xFF606080), (2307, 0xFFFF4040), (2308, 0xFF4060FF)):
        png(img, 36, 6, colour)
    png(2309, 64, 10, 0xFF202020)
    png(2310, 62, 8, 0xFF40E040)
    png(2311, 64, 10, 0xFFFFE040)
    png(2312, 8, 8, 0xFFFFFF00)
    png(261, 48, 80, 0xFFE0C040)


if __name__ == '__main__':
    fonts()
    sprites()
    match()
    menus()
