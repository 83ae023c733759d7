#!/usr/bin/env python3
"""Writes a tiny dictionary file in the container format that the engine's reader code (RecordFile/FileRecordSource,
DictReader, TrieDictionary, BlockSearcher, InflatingDecoder, TagParser) reads: six words with articles and links,
a TOC, About pages, a style sheet, three binary resources (two sounds, a picture) and a forms table (plurals).
Usage: mkdict.py OUT_FILE [CACHE_DIR].
With CACHE_DIR it also writes the record-cache form that FileRecordCache reads: HEADER and REC_0..REC_n."""
import base64, struct, sys, zlib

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

# ---------- articles (TagParser tag codes: 1=body 2=p 3=span 4=a 8=ul 9=li 10=br 11=href 12=name 14=img 16=img source
#            19=text run 0=class).  A paragraph is a list of parts: text, ("a", word) a link to that word's article,
#            ("href", target, text) any other link, ("name", anchor, text) an anchor, ("img", source) an inline picture,
#            ("form", form) a link to an inflected form (the base word's article, through the forms table).
words = {
  "apple":  [["a round fruit; see ", ("a", "pear")],
             [("href", "?data&idx=1", "listen"), " ", ("href", "?data&idx=0", "hear"), " ", ("href", "?audio&txt=apple", "online")]],
  "Apple":  [["a computer maker; see ", ("href", "http://www.apple.example/", "its site")],
             ["the fruit: ", ("form", "apples"), ", not ", ("form", "pears")]],     # "pears" is not in the forms table
  "Banana": [["a long yellow fruit; see ", ("href", "#uses", "uses")]] + [["(a bunch of bananas)"]] * 40
            + [[("name", "uses", "Uses:"), " eaten raw, baked or dried"]],
  "cherry": [["a small red fruit "], [("img", "?data&idx=2")]],
  "pear":   [["a sweet fruit; compare ", ("a", "apple")]],
  "zebra":  [["a striped animal (Żubr is not one)"], ["not an ", ("a", "okapi")]],          # "okapi" has no entry
}
def part(x):
    if isinstance(x, str): return tlv(19, x.encode())
    if x[0] == "img":      return tlv(14, tlv(16, x[1].encode()), cons=True)
    attr, text = {"a": (11, "?article&open&txt=" + x[1]), "form": (11, "?hidden&open&txt=" + x[1]), "href": (11, x[1]), "name": (12, x[1])}[x[0]], x[-1]
    return tlv(4, tlv(attr[0], attr[1].encode()) + tlv(19, text.encode()), cons=True)
def article(word, paras):
    body = tlv(0, b"entry")                                   # class attribute of <body>
    body += tlv(2, tlv(3, tlv(0, b"hw") + tlv(19, word.encode()), cons=True), cons=True)   # <p><span class=hw>word</span></p>
    for p in paras: body += tlv(2, b"".join(part(x) for x in p), cons=True)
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

# ---------- index blocks (BlockSearcher): u16 n; n * (u16 block, u16 offset-in-block, u16 data offset); data = key,
#            or 0x00, key length, key, value (the key is searched, the value is the word shown)
def index(entries):
    hdr = struct.pack(">H", len(entries)); data = b""
    for blk, off, d in entries:
        hdr += struct.pack(">HHH", blk, off, len(data)); data += d
    return hdr + data
def sections(tag, blk, n, last): return tlv(tag, tlv(8, be(1)) + tlv(9, tlv(10, be(blk)) + tlv(11, be(n)) + tlv(12, last), cons=True), cons=True)
keys = [w.encode() for w in order]
index_block = index([(ART_BLOCK, offsets[w], k) for w, k in zip(order, keys)])
# forms (header tag 27, read by DictionaryReader.matchWords/locateForm/readRaw): form -> its headword's article;
# byte order, as matchWords searches them with a plain TrieDictionary
forms = {"apples": "apple", "cherries": "cherry"}
FORMS_BLOCK, fk = 7, sorted(forms)
forms_block = index([(ART_BLOCK, offsets[forms[f]], b"\0" + bytes([len(f)]) + f.encode() + forms[f].encode()) for f in fk])

# ---------- collation trie (tag stream): root{flags=0x20 (utf-8 keys), sectionCount=1, section{range A-Z -> a-z}, section{}}
rng = tlv(9, tlv(10, be(0x41)) + tlv(11, be(0x61)) + tlv(12, be(26)), cons=True)
trie = tlv(0, tlv(1, b"\x20") + tlv(13, b"\x01") + tlv(2, rng, cons=True) + tlv(2, b"", cons=True), cons=True)

# ---------- header record (DictReader tags)
about = tlv(1, tlv(2, b"A six-word sample dictionary."), cons=True)
header = tlv(0, tlv(1, b"Sample Dictionary") + tlv(15, b"UTF-8") + tlv(19, b"en") + tlv(18, b"1.0")
             + tlv(4, b"\x09") + tlv(5, b"\x01") + tlv(6, b"\x0b") + tlv(13, be(TRIE_BLOCK)) + tlv(20, b"\x01") + tlv(14, be(6))
             + tlv(24, be(100)) + tlv(16, be(ART_BLOCK)) + tlv(17, be(offsets["#toc"]))
             + tlv(2, about) + tlv(3, about) + sections(7, IDX_BLOCK, len(keys), keys[-1])
             + sections(21, 5, 3, b"tiny") + sections(27, FORMS_BLOCK, len(fk), fk[-1].encode()), cons=True)

# ---------- binary resources: block 4 holds TLV records whose tag number is the media type (2=speex, 3=opus, 1 here = a picture)
DATA_BLOCK, SENSE_BLOCK = 4, 5
# 1.6 s of a 440 Hz tone as 80 raw narrowband Speex frames of 20 bytes, made with JSpeex (the pom's javasound-speex):
# SpeexEncoder.init(mode 0, quality 4, 8000 Hz, 1 channel), processData/getProcessedData per 160 samples; zlib + base64 here.
SPEEX = zlib.decompress(base64.b64decode("""
eNpNVH9MU2cUnRSKsD4EBIS+dTgKHYszoqUto3KzhQx0wr7FLIs/IpFImy3SugUsMiWxlr7BsEUlE6VxN47UfyYZkWVMUdlgxBipU5ZtklqcZjh0oonM
us2Y7PJ9BPfvyfvueeeec25WQ17Bc/UlU4N5oSuxrxQnxa09+638OC+nafDdd9I3bbSueHloIr5nzTbCkkvKitNBOjh0W7p46taApld+nHt3z5fLQyOV
XTm48qSVKb21HCtTnwP9iSRMjs6wtlg7x+xSEDRFSRj3awPzJOYS9u8ec7EJEr6JYtzNnUw5oOdYw6gE8dejKHUGmdLXzd9WOEKgqbyMGX+Wsv29grfh
qA4Mr0VRs0LP3L1NHCscD4J03o8LsvpYy459fN72ARMYx8ZQffsCUxad59jagWlQV4zd8ngqly1sq+Nv14fzIObtRMza+oT5jgQ4trsuCOkdTsx4EMd8
zSMcqxn3ghbu4uLsOqYsCfB5m2mePEocfzSyvT4PxxbVHgNNyhhmmD9gHpeev63TOyDvWBS10aPMPcexy6aDTKMdk2c5eud2pXwG8hXSISewloPHxTzi
0A45UfdbP/PUjHBsTWAailNOYWrNaab8JTjMn16u0lrsKEW3sJaAgbA7Gwp6d0LMT3bUXLvE/LHV/LtFXxDHV05MvdrHPI1Ch0ZvglUlpIM88j84zbF1
VgfER7QoVRuJQ/hRUKuDpU8vozp/mLVNfs0xzUc6kDrsqL72mLmbhR8fgxeyB52oIT88hY45HTaIL3WhdLOc7Y1uFhyhR6Ddcua9BdutrF3q4W/fPD5R
VVTgR+2RYdYeK3ZlfkMH1g4zphqezHMk50bIj4fkeYC1mIKC48w0rHKQjjvlpGOAY6UB4kjpQsnTyBTfgNDh9EHuUspay3Cn7/4ox6x1wRHD64dQ3rGO
uUeFH4XLTRB3yo9JF71s79/CjzXnJDCNPURpK3HcGyfsnw2QOwmWiAuzpvqZf/9R/la2PoKcykOYdWCY+eRCgXl1oOq2oyqtibl/LBM6Tk9DDvhpVwHW
aldEdkmHMekh9aOR+dqFDnl0Vsdcdp/sm+OIQL7jPMqG0mccxylXRS5MTSslHf/rB3muu9TH3P27+bwPuyXIre3ClMxyptwLc0xrSAfLddrV4RBrdwjP
6906eHXciaqpSGfr87tEP7boQEO5UueHqYOi+9LnNkgsER30pDfzeYXF1A9DF8aE+5ny+w8cs4SnIe8XBV8wkh8zYbF7uwOWlh1G1cIQ2/9dPccybT+D
1Ec5pV0pzfZnOng/+libpVr4cVaC1d/PZreNtW7v4Zjx6vWT1hw//fO5Zao0G+/Chm4vyLfVqNp6h7VJJ/i8Jd5JiOvahOqMp/O5cnqCUGR0cR3+C14+
761tJlidrcYXb5DnU6KDa8/Srl7qQrnaMt9B2U73qkJB1QMV9Xw9xyxVEYgpMqN6JoEpnwjPa8J0Ey1OVN9oYK2JwOfV622gnvUjm26iZkLo2EMcEcra
ysb5Drom6ZZMuUjbzflbUthEHex2YvL7s36IXSVbaVdDflw8myube74f5lo/SvfKmSdV3OId5IdlQkHt/dCyBL4r0mEIQebGDFQlDdAtFv1YQrmKMSZi
ykwJUzrL/gNMSskI
"""))
def png(w, h, rgb):               # a plain w x h RGB picture of one colour
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
res = [(3, b"OggS-fake-opus-bytes"), (2, SPEEX), (1, png(8, 6, (200, 0, 0)))]
data_blob = b""; res_off = []
for kind, payload in res:
    res_off.append(len(data_blob)); data_blob += tlv(kind, payload)
sk = [b"snd0", b"snd1", b"tiny"]
sense_block = index([(DATA_BLOCK, o, k) for o, k in zip(res_off, sk)])
# ---------- RecordFile container
# ---------- style sheet (block 6; layout.RecordReader tags 64..95): document{style{name, fontStyle, bitFlags}}
STYLE_BLOCK = 6
def style(name, *attrs): return tlv(65, tlv(77, name.encode()) + b"".join(attrs), cons=True)
sheet = tlv(64, style("span.hw", tlv(72, b"\x04"), tlv(82, b"\x02"), tlv(92, b"\x05")) + style("a", tlv(86, b"\x01"), tlv(92, b"\x03")), cons=True)
records = [header, trie, index_block, blob, data_blob, sense_block, sheet, forms_block]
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
