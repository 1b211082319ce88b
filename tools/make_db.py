#!/usr/bin/env python3
"""Writes the data files of the MIDlet into src/main/resources from the readable
sources in tools/ (see tools/README.md for the source formats):

  tools/db.txt          -> /db        screen machine tables 0-4, load masks 5-7,
                                      game tables 8-16
  tools/strings/XX.txt  -> /en /de /es /fr /it   string tables
  tools/levels.txt      -> /levels    city map: job cells and vehicle bases
  tools/check.txt       -> /$check    ids measured by the *787# text-fit check
  tools/audio.txt       -> /audio     the nine sounds, as small MIDI clips
  (built in)            -> /fnt       two system-font descriptors (type 0)
  (built in)            -> /outfits, /images   64 outfit types on one blank image
  (built in)            -> /title.png, /title.png2   blank splash images

Usage: python3 tools/make_db.py [output-dir]   (default src/main/resources)
"""
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
SLOTS = 76          # screen slots 0..75 (Main keeps 76 per-slot masks)
STRINGS = 208       # string ids 0..207
OUTFIT_TYPES = 64   # outfit types 0..63
SOUNDS = 9          # sounds 0..8
LANGUAGES = ["en", "de", "es", "fr", "it"]
MAX_BLOB = 12970    # readResource reads a whole file into a buffer of this size


class SourceError(Exception):
    pass


def strip_comment(line):
    i = line.find("#")
    return (line if i < 0 else line[:i]).strip()


def s32(v):
    v &= 0xFFFFFFFF
    return v - (1 << 32) if v & 0x80000000 else v


def put(value, width):
    """Big-endian value of `width` bytes; the reader sign-extends the first byte."""
    lo, hi = -(1 << (8 * width - 1)), (1 << (8 * width - 1)) - 1
    if not lo <= value <= hi:
        raise SourceError("value %d does not fit %d byte(s)" % (value, width))
    return (value & ((1 << (8 * width)) - 1)).to_bytes(width, "big")


# ---------------------------------------------------------------- /db

KEYS = {  # key ids the screen machine receives (processKey)
    "UP": -1, "LEFT": -2, "RIGHT": -5, "DOWN": -6, "FIRE": -8,
    "TIMEOUT": 37, "ANYKEY": 38, "JOBEXPIRED": 39, "ARRIVED": 40, "DAYOVER": 41,
    "RESUMEDAY": 42, "NEWDAY": 43, "LOADED": 44, "DONE": 45, "BACKOFF": 46,
    "VOLUME": 47, "ROUNDOVER": 48, "GO": 49, "LEVELWON": 50, "NEXTGO": 51, "RESULTDONE": 52,
}
CONDS = {  # checkCondition codes; "!" in front negates (adds 128)
    "always": 0, "never": 128,
    "languageMissing": 1, "weekOver": 2, "careerSaved": 3, "goalMet": 4, "dayState124": 5,
    "gameLink": 6, "newCareer": 7, "fromCareerEnd": 8, "jobsInCategory": 9, "cruise": 10,
    "lastStoryStep": 11, "paletteChosen": 12, "active2": 13, "career": 14, "allCompleted": 15,
    "focused2": 16, "roundNotes": 17, "weekFinishedOnce": 18,
}
CMDS = {"quit": -1, "select": -2, "swallow": -3, "back": -4, "none": 0}
PLACES = {"left": 0, "right": 1, "list": 2, "right2": 3, "hidden": 4, "fire": 5}


def parse_int(tok):
    if tok.startswith("spk:"):  # 3 bits per story step, step 0 in the low bits
        v = 0
        for i, c in enumerate(tok[4:].split(",")):
            c = int(c)
            if not 0 <= c <= 7:
                raise SourceError("speaker code out of 0..7: " + tok)
            v |= c << (3 * i)
        return v
    return int(tok, 0)


def parse_fields(toks, allowed):
    out = {}
    for t in toks:
        if "=" in t:
            k, v = t.split("=", 1)
        else:
            k, v = t, None
        if k not in allowed:
            raise SourceError("unknown field %r" % t)
        out[k] = v
    return out


def parse_cond(v):
    if v is None:
        return 0
    neg = v.startswith("!")
    if neg:
        v = v[1:]
    c = CONDS[v] if v in CONDS else int(v, 0)
    if not 0 <= c <= 127 and not (c == 128 and not neg):
        raise SourceError("bad condition " + v)
    return c | (128 if neg else 0)


def parse_cmd(v, seqs, seq_refs):
    if v is None:
        return 0
    if v in CMDS:
        return CMDS[v]
    if v.startswith("seq:"):
        seq_refs.append(v[4:])
        return ("seq", v[4:])
    c = int(v, 0)
    if not 0 <= c < SLOTS:
        raise SourceError("command %s is not a slot" % v)
    return c


def parse_key(v):
    return KEYS[v] if v in KEYS else int(v, 0)


def build_db(path):
    slots = {}
    places = {}
    keys = []
    seqs = {}
    seq_order = []
    tables = {}
    cur_table = None
    cur_seq = None
    seq_refs = []
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        line = strip_comment(raw)
        if not line:
            continue
        toks = line.split()
        try:
            w = toks[0]
            if cur_seq is not None and w not in ("step", "end"):
                raise SourceError("only 'step' lines inside a seq block")
            if w == "slot":
                n = int(toks[1])
                if n in slots or not 0 <= n < SLOTS:
                    raise SourceError("slot %d repeated or out of range" % n)
                slots[n] = parse_fields(toks[2:], {"tick", "exit", "enter", "paint", "redraw",
                                                   "thread", "timeout", "text", "list"})
            elif w == "place":
                places[int(toks[1])] = PLACES[toks[2]]
            elif w == "key":
                f = parse_fields(toks[3:], {"cond", "act", "cmd"})
                keys.append((lineno, int(toks[1]), parse_key(toks[2]), parse_cond(f.get("cond")),
                             int(f.get("act") or 0), parse_cmd(f.get("cmd"), seqs, seq_refs)))
            elif w == "seq":
                cur_seq = toks[1]
                if cur_seq in seqs:
                    raise SourceError("seq %s repeated" % cur_seq)
                seqs[cur_seq] = []
                seq_order.append(cur_seq)
            elif w == "step":
                f = parse_fields(toks[1:], {"cond", "act", "cmd"})
                cmd = parse_cmd(f.get("cmd"), seqs, seq_refs)
                if isinstance(cmd, int) and cmd < 0:
                    raise SourceError("sequence steps take no negative command (read with >>>)")
                seqs[cur_seq].append((parse_cond(f.get("cond")), int(f.get("act") or 0), cmd))
            elif w == "end":
                if not seqs[cur_seq] or seqs[cur_seq][-1][0] != 0:
                    raise SourceError("seq %s must end with a step of condition 0" % cur_seq)
                cur_seq = None
            elif w == "table":
                n = int(toks[1])
                if toks[2] != "widths":
                    raise SourceError("table N widths W...")
                cur_table = n
                tables[n] = ([int(x) for x in toks[3:]], [])
            elif w == "row":
                widths, rows = tables[cur_table]
                vals = [parse_int(x) for x in toks[1:]]
                if len(vals) != len(widths):
                    raise SourceError("table %d wants %d columns" % (cur_table, len(widths)))
                rows.append(vals)
            elif w == "fill":
                widths, rows = tables[cur_table]
                vals = [parse_int(x) for x in toks[2:]]
                rows.extend([list(vals) for _ in range(int(toks[1]))])
            else:
                raise SourceError("unknown statement " + w)
        except (SourceError, KeyError, ValueError, IndexError) as e:
            raise SourceError("%s:%d: %s" % (path, lineno, e))
    if cur_seq is not None:
        raise SourceError("seq %s not closed" % cur_seq)
    for name in seq_refs:
        if name not in seqs:
            raise SourceError("unknown seq " + name)

    # tables 2 and 3: sequence starts and steps
    t2, t3, start = [], [], {}
    for name in seq_order:
        start[name] = len(t3)
        t2.append([len(t3)])
        t3.extend(seqs[name])

    def cmd_value(c):
        return 76 + seq_order.index(c[1]) if isinstance(c, tuple) else c

    t3 = [[c | (a << 8) | (cmd_value(m) << 16)] for c, a, m in t3]

    # table 0: one row per slot
    t0 = []
    for n in range(SLOTS):
        f = slots.get(n, {})
        act = lambda k: int(f.get(k) or 0)
        c0 = act("tick") | act("exit") << 8 | act("enter") << 16 | act("paint") << 24
        thread = int(f["thread"]) if f.get("thread") else 0xFF
        c1 = (1 if "redraw" in f else 0) | thread << 8 | int(f.get("timeout") or 0) << 16
        c2 = 0
        if "text" in f:
            pag, j = f["text"].split(":")
            c2 = 1 | int(pag) << 8 | int(j) << 16
        if "list" in f:
            c2 = 2
        t0.append([s32(c0), s32(c1), s32(c2)])

    # table 1: placement of each command
    t1 = [[places.get(n, PLACES["hidden"])] for n in range(max(places) + 1)]

    # table 4: (slot, key) transitions
    t4, seen = [], set()
    for lineno, slot, key, cond, act, cmd in keys:
        if (slot, key) in seen:
            raise SourceError("%s:%d: key %d of slot %d repeated (only the first row is read)"
                              % (path, lineno, key, slot))
        seen.add((slot, key))
        t4.append([s32(slot | (key << 16)), s32(cond | (act << 8) | (cmd_value(cmd) << 16))])

    tables[0] = ([4, 4, 4], t0)
    tables[1] = ([1], t1)
    tables[2] = ([2], t2)
    tables[3] = ([4], t3)
    tables[4] = ([4, 4], t4)
    count = max(tables) + 1
    out = bytearray(b"\0\0\0")
    out += put(count, 1)
    for n in range(count):
        if n not in tables:
            raise SourceError("table %d missing" % n)
        widths, rows = tables[n]
        out += put(len(widths), 1)
        for w in widths:
            out += put(w, 1)
        out += len(rows).to_bytes(2, "big")
        for r in rows:
            for v, w in zip(r, widths):
                out += put(v, w)
    check_db(tables)
    return bytes(out)


def check_db(tables):
    """A few facts the code relies on (see README)."""
    need = {5: STRINGS, 6: OUTFIT_TYPES, 7: SOUNDS, 8: 7, 9: 6, 16: 7}
    for t, n in need.items():
        if len(tables[t][1]) < n:
            raise SourceError("table %d needs %d rows" % (t, n))
    for t in range(10, 16):
        if len(tables[t][1]) < 11:
            raise SourceError("table %d needs rows for levels 0..10" % t)
    for r in tables[10][1]:
        if r[1] == 0:
            raise SourceError("table 10 column 1 (spawn interval) must not be 0")
    for r in tables[12][1]:
        if r[1] == 0:
            raise SourceError("table 12 column 1 (spawn interval) must not be 0")
    for r in tables[14][1]:
        if min(r[1:4]) * 16 // 10 == 0:
            raise SourceError("table 14 intervals must give a non-zero tick count")
    for r in tables[15][1]:
        if max(r[2:5]) > 719:
            raise SourceError("table 15 rates must stay below 720")
    for r in tables[16][1]:
        if not 0 < r[7] <= r[8] <= 5:
            raise SourceError("table 16: 0 < start jobs <= queue limit <= 5")


# ---------------------------------------------------------------- strings

def mutf8(s):
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xFFFF:
            raise SourceError("character outside the BMP: %r" % ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | (c >> 6) & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def read_strings(path):
    texts = {}
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        line = raw.rstrip("\n")
        if not line.strip() or line.lstrip().startswith("#"):
            continue
        m = re.match(r"\s*(\d+)\s(.*)$", line)
        if not m:
            raise SourceError("%s:%d: want 'ID text'" % (path, lineno))
        i = int(m.group(1))
        if not 0 <= i < STRINGS or i in texts:
            raise SourceError("%s:%d: id %d repeated or out of range" % (path, lineno, i))
        texts[i] = m.group(2).strip().replace("\\s", " ")
    return texts


def build_strings(texts):
    out = bytearray(b"\0\0\0")
    ids = sorted(texts)
    out += len(ids).to_bytes(2, "big")
    for i in ids:  # ascending ids: the loader only skips forward
        blob = mutf8(texts[i])
        if len(blob) > 0xFFFF:
            raise SourceError("text %d too long" % i)
        out += i.to_bytes(2, "big")
        out += (len(blob) + 2).to_bytes(2, "big")     # entry length = writeUTF blob length
        out += len(blob).to_bytes(2, "big") + blob   # writeUTF: u16 length + modified UTF-8
    return bytes(out)


# ---------------------------------------------------------------- /levels

def build_levels(path):
    counts, cells, bases = {}, {}, []
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        line = strip_comment(raw)
        if not line:
            continue
        toks = line.split()
        if toks[0] == "category":
            c = int(toks[1])
            counts[c] = [int(x) for x in toks[2:6]]
            cells[c] = []
        elif toks[0] == "cell":
            cells[int(toks[1])].append((int(toks[2]), int(toks[3])))
        elif toks[0] == "base":
            bases.append((int(toks[1]), int(toks[2])))
        else:
            raise SourceError("%s:%d: unknown statement" % (path, lineno))
    if sorted(counts) != [0, 1, 2] or len(bases) != 3:
        raise SourceError("levels: three categories and three bases")
    body = bytearray(b"\0\0")                       # two bytes the reader skips
    for k in range(4):                              # count k of categories 0, 1, 2
        for c in range(3):
            body += put(counts[c][k], 1)
    for c in range(3):
        n = sum(counts[c][:3])
        if len(cells[c]) != n or counts[c][3] > n:
            raise SourceError("category %d: %d cells listed, counts give %d" % (c, len(cells[c]), n))
        for x, y in cells[c]:
            if not (0 <= x <= 110 and 0 <= y <= 80):
                raise SourceError("cell (%d,%d) outside 0..110 x 0..80" % (x, y))
            body += put(x, 1) + put(y, 1)
    for x, y in bases:
        body += put(x, 1) + put(y, 1)
    # chooseSlot loops until it finds a free cell more than 5 away from the player's
    # position in x or y; make sure every tier has plenty of such cells for any base.
    for c in range(3):
        first = cells[c][:counts[c][0]]
        for bx, by in bases + [(0, 0)]:
            far = [p for p in first if abs(p[0] - bx) > 5 or abs(p[1] - by) > 5]
            if len(far) < 6:
                raise SourceError("category %d: too few first-tier cells away from (%d,%d)" % (c, bx, by))
    return len(body).to_bytes(2, "big") + bytes(body) + b"\0\0"


# ---------------------------------------------------------------- /$check

def build_check(path):
    out = bytearray()
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        line = strip_comment(raw)
        if not line:
            continue
        toks = line.split()
        if len(toks) != 4:
            raise SourceError("%s:%d: want 'ID WIDTH FONT WRAP'" % (path, lineno))
        first, _, last = toks[0].partition("-")
        for i in range(int(first), int(last or first) + 1):
            out += put(i, 2) + int(toks[1]).to_bytes(2, "big") + put(int(toks[2]), 1)
            out += bytes([1 if toks[3] in ("1", "wrap") else 0])
    return bytes(out) + put(-1, 2)


# ---------------------------------------------------------------- /audio (MIDI)

NOTE = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def note_number(tok):
    m = re.match(r"([A-G])(s|b)?(\d)$", tok)
    if not m:
        raise SourceError("bad note " + tok)
    n = NOTE[m.group(1)] + {"s": 1, "b": -1, None: 0}[m.group(2)]
    return 12 * (int(m.group(3)) + 1) + n


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | n & 0x7F)
        n >>= 7
    return bytes(out)


def midi(notes, bpm, program):
    """Format-0 MIDI file, 96 ticks per beat; notes are (name or 'R', beats)."""
    ev = bytearray()
    ev += b"\0\xff\x51\x03" + (60000000 // bpm).to_bytes(3, "big")
    ev += bytes([0, 0xC0, program])
    rest = 0
    for name, beats in notes:
        ticks = int(beats * 96)
        if name == "R":
            rest += ticks
            continue
        n = note_number(name)
        ev += vlq(rest) + bytes([0x90, n, 100])
        ev += vlq(ticks) + bytes([0x80, n, 0])
        rest = 0
    ev += vlq(rest) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev))


def build_audio(path):
    sounds = {}
    for lineno, raw in enumerate(open(path, encoding="utf-8"), 1):
        line = strip_comment(raw)
        if not line:
            continue
        head, _, body = line.partition(":")
        toks = head.split()
        if toks[0] != "sound":
            raise SourceError("%s:%d: want 'sound N ...: notes'" % (path, lineno))
        f = parse_fields(toks[2:], {"music", "jingle", "bpm", "program"})
        notes = []
        for t in body.split():
            name, _, beats = t.partition("/")
            notes.append((name, float(beats or 1)))
        sounds[int(toks[1])] = ("music" in f, midi(notes, int(f.get("bpm") or 120),
                                                    int(f.get("program") or 0)))
    out = bytearray(b"\0\0\0") + bytes([SOUNDS])
    for i in range(SOUNDS):
        if i not in sounds:
            out += b"\0"                       # absent
            continue
        music, data = sounds[i]
        # present; loop (replayed after a pause, endless player); flag bit 0 (music: not
        # restarted while playing); own data (-1) with its size
        out += bytes([1, 1 if music else 0, 1 if music else 0]) + put(-1, 1)
        out += len(data).to_bytes(2, "big") + data
    return bytes(out)


# ---------------------------------------------------------------- art placeholders

def png(width, height, rgba):
    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data +
                struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = b"".join(b"\0" + bytes(rgba) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" +
            chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def build_outfits():
    out = bytearray(b"\0\0\0") + OUTFIT_TYPES.to_bytes(2, "big")
    for t in range(OUTFIT_TYPES):
        # anchor TOP|LEFT, period 0, offset 0,0, size 0x0 (taken from the image), frame count
        # (filled in by the loader), then one frame: image 0
        part1 = bytes([20, 0, 0, 0, 0, 0, 0])
        out += t.to_bytes(2, "big") + len(part1).to_bytes(2, "big") + part1
        out += (1).to_bytes(2, "big") + (0).to_bytes(2, "big")
    out += (0).to_bytes(2, "big")                  # no palettes
    out += (1).to_bytes(2, "big")                  # one image: palette 0, flags 0, group 0
    out += bytes([0, 0, 0, 0, 0])
    return bytes(out)


def build_images():
    blank = png(1, 1, (0, 0, 0, 0))
    return b"\0" * 5 + bytes([0]) + len(blank).to_bytes(2, "big") + blank


def build_fonts():
    out = bytearray(b"\0\0\0")
    out += bytes([0])                             # no glyph tables
    out += bytes([2])                             # two font descriptors
    # byte 0: type 0 = system font; byte 1: Font face | style | size bits
    for style in (8, 8 | 1):                      # font 0 small plain, font 1 small bold
        d = bytes([0, style]) + bytes(10)
        out += len(d).to_bytes(2, "big") + d
    return bytes(out)


# ---------------------------------------------------------------- main

def main():
    outdir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "src", "main", "resources")
    files = {}
    files["db"] = build_db(os.path.join(TOOLS, "db.txt"))
    english = read_strings(os.path.join(TOOLS, "strings", "en.txt"))
    missing = [i for i in range(STRINGS) if i not in english]
    if missing:
        raise SourceError("en.txt lacks ids %s" % missing)
    for lang in LANGUAGES:
        texts = dict(english)
        if lang != "en":
            texts.update(read_strings(os.path.join(TOOLS, "strings", lang + ".txt")))
        for i in range(STRINGS):
            if texts[i].count("{") != english[i].count("{"):
                raise SourceError("%s text %d: placeholders differ from English" % (lang, i))
        if not texts[117]:
            raise SourceError("text 117 (thousands separator) must not be empty")
        files[lang] = build_strings(texts)
    files["levels"] = build_levels(os.path.join(TOOLS, "levels.txt"))
    files["$check"] = build_check(os.path.join(TOOLS, "check.txt"))
    files["audio"] = build_audio(os.path.join(TOOLS, "audio.txt"))
    files["fnt"] = build_fonts()
    files["outfits"] = build_outfits()
    files["images"] = build_images()
    files["title.png"] = png(1, 1, (255, 255, 255, 255))
    files["title.png2"] = png(1, 1, (255, 255, 255, 255))
    for name in ("db", "fnt", "title.png", "title.png2"):
        if len(files[name]) > MAX_BLOB:
            raise SourceError("/%s is larger than the %d-byte read buffer" % (name, MAX_BLOB))
    os.makedirs(outdir, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(outdir, name), "wb") as f:
            f.write(data)
        print("%-11s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    try:
        main()
    except SourceError as e:
        sys.exit("make_db: %s" % e)
