#!/usr/bin/env python3
"""Gives the anim type the id 0x01 that R.java holds (0x7f01....) in an aapt resource package.

aapt (the Debian one) insists that type 0x01 be attr, so public.xml cannot pin anim there; it
assigns anim 0x02 and this swaps the two type ids (and their names) in resources.arsc.
Usage: anim-type-id.py <resources.ap_>
"""
import struct, sys, zipfile

def swap_ids(arsc):
    data = bytearray(arsc)
    pkg = struct.unpack_from('<H', data, 2)[0]  # header size of the table chunk
    pkg += struct.unpack_from('<I', data, pkg + 4)[0]  # skip the global string pool
    header = struct.unpack_from('<H', data, pkg + 2)[0]
    type_strings = pkg + struct.unpack_from('<I', data, pkg + 268)[0]
    count, _, flags, strings_start = struct.unpack_from('<IIII', data, type_strings + 8)
    offsets = struct.unpack_from('<2I', data, type_strings + struct.unpack_from('<H', data, type_strings + 2)[0])
    base = type_strings + strings_start
    width = 4 if flags & 0x100 else 8  # UTF-8: two length bytes + 4 chars; UTF-16: length + 4 chars
    skip = 2
    a, b = base + offsets[0] + skip, base + offsets[1] + skip
    names = (bytes(data[a:a + width]), bytes(data[b:b + width]))
    if names[0].replace(b'\0', b'') != b'attr' or names[1].replace(b'\0', b'') != b'anim':
        return bytes(data)
    data[a:a + width], data[b:b + width] = names[1], names[0]
    pos, end = pkg + header, pkg + struct.unpack_from('<I', data, pkg + 4)[0]
    while pos < end:
        kind, _, size = struct.unpack_from('<HHI', data, pos)
        if kind in (0x0201, 0x0202) and data[pos + 8] in (1, 2):
            data[pos + 8] = 3 - data[pos + 8]
        pos += size
    return bytes(data)

path = sys.argv[1]
with zipfile.ZipFile(path) as zin:
    items = [(info, zin.read(info)) for info in zin.infolist()]
with zipfile.ZipFile(path, 'w') as zout:
    for info, body in items:
        zout.writestr(info, swap_ids(body) if info.filename == 'resources.arsc' else body)
