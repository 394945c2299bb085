#!/usr/bin/env python3
"""Assembles game.s once for each name in NesEmulator.nes_Id, with its own backdrop colour, and
writes the pack src/main/res/raw/res in the layout Resource.load reads: a big-endian int count,
then for each entry an int name length, the name's bytes, an int offset from the start of the
file and an int size. Needs Debian's cc65 (ca65, ld65)."""
import os, re, struct, subprocess, tempfile

here = os.path.dirname(os.path.abspath(__file__))
source = open(os.path.join(here, '../src/main/java/com/fenvonix/NesEmulator/NesEmulator.java')).read()
names = re.findall(r'"(/\w+)"', source[source.index('nes_Id[]'):])
colours = [0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x00, 0x10]
images = []
with tempfile.TemporaryDirectory() as tmp:
    for name, colour in zip(names, colours):
        obj, nes = os.path.join(tmp, 'game.o'), os.path.join(tmp, 'game.nes')
        subprocess.run(['ca65', '-D', 'BACKDROP=%d' % colour, '-o', obj, os.path.join(here, 'game.s')], check=True)
        subprocess.run(['ld65', '-C', os.path.join(here, 'game.cfg'), '-o', nes, obj], check=True)
        images.append(open(nes, 'rb').read())
offset = 4 + sum(12 + len(name) for name in names)
table = struct.pack('>i', len(names))
for name, image in zip(names, images):
    table += struct.pack('>i', len(name)) + name.encode() + struct.pack('>ii', offset, len(image))
    offset += len(image)
with open(os.path.join(here, '../src/main/res/raw/res'), 'wb') as pack:
    pack.write(table + b''.join(images))
