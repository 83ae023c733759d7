#!/usr/bin/env python3
"""Writes a tiny dictionary file in the container format that the engine's reader code (RecordFile/FileRecordSource,
DictReader, TrieDictionary, BlockSearcher, InflatingDecoder, TagParser) reads: six words with articles and links,
a TOC, About pages, a style sheet and two binary resources.  Usage: mkdict.py OUT_FILE [CACHE_DIR].
With CACHE_DIR it also writes the record-cache form that FileRecordCache reads: HEADER and REC_0..REC_n."""
import struct, sys, zlib

def b128(n):                      # 7-bit groups, big-endian, 0x80 = "more follows"
    out = [n & 0x7f]; n >>= 7
    while n: out.append(0x80 | (n & 0x7f)); n >>= 7
    return bytes(reversed(out))

def tlv(tag, content=b"", cons=False):  # class bits 01 (0x40), 0x20 = constructed
    first = 0x40 | (0x20 if cons else 0)
    hdr = bytes([first | tag]) if tag < 31 else bytes([first | 0x1f]) + b128(tag)
    return hdr + b128(len(content)) + content

def be(n):                        # DictReader.readBigEndian accepts at most 2 bytes
    return n.to_bytes(1 if n < 256 else 2, "big")

# ---------- articles (TagParser tag codes: 1=body 2=p 3=span 4=a 8=ul 9=li 10=br 11=href 12=name 19=text run 0=class)
words = {
  "apple":  [("p", "a round fruit; see "), ("a", "pear")],
  "Apple":  [("p", "a computer maker")],
  "Banana": [("p", "a long yellow fruit")],
  "cherry": [("p", "a small red fruit")],
  "pear":   [("p", "a sweet fruit; compare "), ("a", "apple")],
  "zebra":  [("p", "a striped animal (Żubr is not one)")],
}
def article(word, parts):
    body = tlv(0, b"entry")                                   # class attribute of <body>
    body += tlv(2, tlv(3, tlv(0, b"hw") + tlv(19, word.encode()), cons=True), cons=True)   # <p><span class=hw>word</span></p>
    p = b""
    for kind, text in parts:
        if kind == "p": p += tlv(19, text.encode())
        else:           p += tlv(4, tlv(11, ("?article&open&txt=" + text).encode()) + tlv(19, text.encode()), cons=True)
    body += tlv(2, p, cons=True)
    return tlv(1, body, cons=True)

order = sorted(words, key=lambda w: (w.lower(), w))         # = trie: section1 folds A-Z, section2 exact
ART_BLOCK, IDX_BLOCK, TRIE_BLOCK = 3, 2, 1
blob = bytes([0x00, 0x00, 0x00, 0x00])                       # shift=0 (top 3 bits of byte0), prefix len=0, 1 pad byte
offsets = {}
for w in order:
    offsets[w] = len(blob)
    c = zlib.compressobj(9, zlib.DEFLATED, -15)               # raw deflate, ends with a final block
    blob += c.compress(article(w, words[w])) + c.flush()
toc = tlv(1, tlv(8, b"".join(tlv(9, tlv(4, tlv(11, ("rec://%d/%d" % (ART_BLOCK, offsets[w])).encode()) + tlv(12, w.encode()) + tlv(19, w.encode()), cons=True), cons=True) for w in order), cons=True), cons=True)
offsets["#toc"] = len(blob)
c = zlib.compressobj(9, zlib.DEFLATED, -15); blob += c.compress(toc) + c.flush()

# ---------- main index block: u16 n; n * (u16 block, u16 offset-in-block, u16 key offset); keys
keys = [w.encode() for w in order]
hdr = struct.pack(">H", len(keys)); data = b""
for w, k in zip(order, keys):
    hdr += struct.pack(">HHH", ART_BLOCK, offsets[w], len(data)); data += k
index_block = hdr + data

# ---------- collation trie (tag stream): root{flags=0x20 (utf-8 keys), sectionCount=1, section{range A-Z -> a-z}, section{}}
rng = tlv(9, tlv(10, be(0x41)) + tlv(11, be(0x61)) + tlv(12, be(26)), cons=True)
trie = tlv(0, tlv(1, b"\x20") + tlv(13, b"\x01") + tlv(2, rng, cons=True) + tlv(2, b"", cons=True), cons=True)

# ---------- header record (DictReader tags)
about = tlv(1, tlv(2, b"A six-word sample dictionary."), cons=True)
entries = tlv(7, tlv(8, be(1)) + tlv(9, tlv(10, be(IDX_BLOCK)) + tlv(11, be(len(keys))) + tlv(12, keys[-1]), cons=True), cons=True)
header = tlv(0, tlv(1, b"Sample Dictionary") + tlv(15, b"UTF-8") + tlv(19, b"en") + tlv(18, b"1.0")
             + tlv(4, b"\x09") + tlv(5, b"\x01") + tlv(6, b"\x0b") + tlv(13, be(TRIE_BLOCK)) + tlv(20, b"\x01") + tlv(14, be(6))
             + tlv(24, be(100)) + tlv(16, be(ART_BLOCK)) + tlv(17, be(offsets["#toc"]))
             + tlv(2, about) + tlv(3, about) + entries
             + tlv(21, tlv(8, be(1)) + tlv(9, tlv(10, be(5)) + tlv(11, be(2)) + tlv(12, b"snd1"), cons=True), cons=True), cons=True)

# ---------- binary resources: block 4 holds TLV records whose tag number is the media type (2=speex, 3=opus)
DATA_BLOCK, SENSE_BLOCK = 4, 5
res = [(3, b"OggS-fake-opus-bytes"), (2, b"fake-speex-bytes" * 100)]
data_blob = b""; res_off = []
for kind, payload in res:
    res_off.append(len(data_blob)); data_blob += tlv(kind, payload)
sk = [b"snd0", b"snd1"]
shdr = struct.pack(">H", len(sk)); sdat = b""
for o, k in zip(res_off, sk):
    shdr += struct.pack(">HHH", DATA_BLOCK, o, len(sdat)); sdat += k
sense_block = shdr + sdat
# ---------- RecordFile container
# ---------- style sheet (block 6; layout.RecordReader tags 64..95): document{style{name, fontStyle, bitFlags}}
STYLE_BLOCK = 6
def style(name, *attrs): return tlv(65, tlv(77, name.encode()) + b"".join(attrs), cons=True)
sheet = tlv(64, style("span.hw", tlv(72, b"\x04"), tlv(82, b"\x02"), tlv(92, b"\x05")) + style("a", tlv(86, b"\x01"), tlv(92, b"\x03")), cons=True)
records = [header, trie, index_block, blob, data_blob, sense_block, sheet]
pre = b"MSDICT-TEST".ljust(32, b"\0") + struct.pack(">HH", 1, 0) + struct.pack(">9I", *([0] * 9))
table = struct.pack(">IH", 0, len(records))                  # blockLen 0 = last (only) table
pos = len(pre) + len(table) + 8 * len(records)
for r in records:
    table += struct.pack(">IHH", pos, len(r) & 0xffff, 0); pos += len(r)
out = pre + table + b"".join(records)
open(sys.argv[1], "wb").write(out)
if len(sys.argv) > 2:                                        # HEADER = DataOutputStream: int 1, int count, bool false (no timestamp), int 0
    open(sys.argv[2] + "/HEADER", "wb").write(struct.pack(">iib", 1, len(records), 0) + struct.pack(">i", 0))
    for i, r in enumerate(records): open("%s/REC_%d" % (sys.argv[2], i), "wb").write(r)
print("wrote", len(out), "bytes; order", order, "offsets", offsets)
