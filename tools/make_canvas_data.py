#!/usr/bin/env python3
"""Placeholder string tables and sound tracks read by GameCanvas and MathUtil.

/r/langs: UTF-8 lines, the name of each language ("L<i>"); /r/lang<i>: line id is text id
("T<id>", or "L<i> T<id>" past language 0).
/r/snd<id>.wav: 0.1 s of 8 kHz 8-bit mono silence; 0 menu music, 1 match music, 2-4 result
jingles of game types 0-2, 5 the effect.
"""
import os, struct

TEXTS = 262      # ids 0..261
LANGUAGES = 2
TRACKS = 6
# (menus) texts shown in scrolling boxes, about 142, help 143-145, loading tips 195-209: the id 150 times
LONG = [142, 143, 144, 145] + list(range(195, 210))
out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')
os.makedirs(out, exist_ok=True)
for lang in range(LANGUAGES):
    prefix = '' if lang == 0 else 'L%d ' % lang
    lines = [' '.join([prefix + 'T%d' % i] * (150 if i in LONG else 1)) for i in range(TEXTS)]
    with open(os.path.join(out, 'lang%d' % lang), 'w', encoding='utf-8', newline='\n') as f:
        f.write('\n'.join(lines))
with open(os.path.join(out, 'langs'), 'w', encoding='utf-8', newline='\n') as f:
    f.write('\n'.join('L%d' % lang for lang in range(LANGUAGES)))
samples = b'\x80' * 800
wav = b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack(
    '<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples
for track in range(TRACKS):
    with open(os.path.join(out, 'snd%d.wav' % track), 'wb') as f:
        f.write(wav)
