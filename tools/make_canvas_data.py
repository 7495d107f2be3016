#!/usr/bin/env python3
"""Placeholder string tables and sound tracks read by GameCanvas and MathUtil.

/r/lang<i>: UTF-8 lines, line 0 the language name "L<i>", line 1+id text id ("T<id>", "L<i> T<id>").
/r/snd<id>.wav: 0.1 s of 8 kHz 8-bit mono silence; 0 menu music, 1 match music, 2-4 result
jingles of game types 0-2, 5 the effect.
"""
import os, struct

TEXTS = 262      # ids 0..261
LANGUAGES = 2
TRACKS = 6
out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')
os.makedirs(out, exist_ok=True)
for lang in range(LANGUAGES):
    prefix = '' if lang == 0 else 'L%d ' % lang
    lines = ['L%d' % lang] + [prefix + 'T%d' % i for i in range(TEXTS)]
    with open(os.path.join(out, 'lang%d' % lang), 'w', encoding='utf-8', newline='\n') as f:
        f.write('\n'.join(lines))
samples = b'\x80' * 800
wav = b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack(
    '<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples
for track in range(TRACKS):
    with open(os.path.join(out, 'snd%d.wav' % track), 'wb') as f:
        f.write(wav)
