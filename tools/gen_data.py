#!/usr/bin/env python3
"""Writes the "/data" resource of the game: the part tables and the 32 levels (format read by
Game.loadLevel and the read* methods it calls).  Big-endian throughout (java.io.DataInputStream).

usage: gen_data.py [OUT]          (default: src/main/resources/data, the committed file)

Text ids used here (intro boxes, success pages, part names) are 310-399; their English texts
belong in the string table (src/main/resources/lang/en.txt).
"""
import os, struct, sys

def b(v):  return struct.pack('>b', v)
def s(v):  return struct.pack('>h', v)
def i(v):  return struct.pack('>i', v)

# ---------------------------------------------------------------- tile layers (readTileLayer)
def rle(cells):
    """cells: row-major list (width*depth) of tile values (-1 = empty).
    byte b <= 1  -> one cell, value -b   (so 1 = empty, 0 = tile 0, -5 = tile 5)
    byte b >= 2  -> run of b cells, next byte = value (stored as is)"""
    out = bytearray(); k = 0
    while k < len(cells):
        v = cells[k]; n = 1
        while k + n < len(cells) and cells[k + n] == v and n < 127:
            n += 1
        if n >= 2:
            out += b(n) + b(v)
        else:
            assert -1 <= v <= 127, v
            out += b(-v)
        k += n
    return bytes(out)

def layer(cols, rows, sheet, grid):
    """grid[row][col]; header = short cols, short rows, short sheet, then marker 5, trim 0, RLE"""
    cells = [grid[r][c] for r in range(rows) for c in range(cols)]
    return s(cols) + s(rows) + s(sheet) + b(5) + b(0) + rle(cells)

# ---------------------------------------------------------------- global tables
# attribute (Npc.attrTable) entry: 13 shorts, material-1 (short), name text id (int) = 30 bytes.
# Load model (PathNode): a joint's load is its cheapest path cost from an anchor (weight shared over
# the links + per-tile cost by direction) plus the weight its neighbours hang on it; a vehicle adds
# its power to the joints next to the deck piece under it.  A joint breaks when that exceeds the
# capacity.  Bonuses: "end" for a joint with one link (a dangling part end), "junction" for a part
# joint with exactly two links (parts chained in mid-air); "turn" and "downhill" are not used.
def attr_entry(price, capacity, weight, left, right, up, down, turn, end, junction, downhill,
               removal, priority, material, name_text):
    return b''.join(s(v) for v in (price, capacity, weight, left, right, up, down, turn, end,
                                    junction, downhill, removal, priority)) + s(material - 1) + i(name_text)

A_ROAD, A_WOOD_POST, A_WOOD_BRACE, A_STEEL_POST, A_STEEL_BRACE, A_STEEL_BEAM, A_GIRDER = range(7)
WOOD   = dict(price=10, capacity=60,  weight=6,  left=2, right=2, up=2, down=2, turn=0, end=40,
              junction=30, downhill=0, removal=10, priority=2, material=1)
STEEL  = dict(price=25, capacity=110, weight=8,  left=1, right=1, up=1, down=1, turn=0, end=40,
              junction=30, downhill=0, removal=15, priority=3, material=2)
GIRDER = dict(price=40, capacity=180, weight=12, left=1, right=1, up=1, down=1, turn=0, end=40,
              junction=30, downhill=0, removal=20, priority=4, material=4)
ATTRS = [
    # road deck: never bought, weak (50), heavy; the lowest priority, so any part joined to a deck
    # joint lends it its own capacity
    attr_entry(price=0, capacity=50, weight=10, left=2, right=2, up=0, down=0, turn=0, end=0,
               junction=0, downhill=0, removal=5, priority=1, material=3, name_text=310),
    attr_entry(name_text=311, **WOOD),      # wood post
    attr_entry(name_text=312, **WOOD),      # wood brace
    attr_entry(name_text=313, **STEEL),     # steel post
    attr_entry(name_text=314, **STEEL),     # steel brace
    attr_entry(name_text=315, **STEEL),     # steel beam
    attr_entry(name_text=316, **GIRDER),    # heavy girder
]

# type (Npc.itemData) entry: 9 shorts + node offsets + links
def type_entry(flags, sprite, offx, offy, layer_, attr, group, offsets, links):
    preview, frame = -1, 0
    out = s(flags) + s(sprite) + s(preview) + s(frame) + s(offx) + s(offy) + s(layer_) + s(attr) + s(group)
    out += b(len(offsets)) + b''.join(b(dx) + b(dy) for dx, dy in offsets)
    out += b(len(links)) + b''.join(b(p) + b(q) for p, q in links)
    return out

KIND_BEAM, KIND_PIER, KIND_FOOTING, KIND_ROAD = 1, 2, 3, 5
F_BUILDABLE = 0x800
# groups: what the level header unlocks ('1'/'3' cycle through the types of a card's group)
G_WOOD, G_PIER, G_STEEL, G_BEAM, G_FOOTING, G_GIRDER = 1, 2, 3, 4, 5, 6
# sprites: 100 deck, 101 post (3 tiles high), 102 brace \, 103 brace /, 104 beam (2 tiles), 105 foundation
VERTICAL, BRACE_DOWN, BRACE_UP, HORIZONTAL = [(0, 0), (0, 3)], [(0, 0), (1, 3)], [(1, 0), (0, 3)], [(0, 0), (2, 0)]
def part(sprite, offx, attr, group, nodes):
    return type_entry(F_BUILDABLE | KIND_BEAM, sprite, offx, 0, 0, attr, group, nodes, [(0, 1)])
def foundation(kind, group):
    # attribute -1: the node is a fixed anchor (price 20).  Its node must be on row H-2 over an empty
    # river bed: a pier (kind 2) anywhere without a bed object, a footing (kind 3) only out of the water
    return type_entry(F_BUILDABLE | kind, 105, 8, 0, 0, -1, group, [(0, 0)], [])

T_ROAD = 0
TYPES = [
    # 0: road deck, one entry per column of each road row (kind 5), not a card
    type_entry(KIND_ROAD, 100, 0, 0, 1, A_ROAD, 0, [(0, 0), (1, 0)], [(0, 1)]),
    part(101, 4, A_WOOD_POST, G_WOOD, VERTICAL),         # 1: wood post, 3 tiles down
    part(102, 0, A_WOOD_BRACE, G_WOOD, BRACE_DOWN),      # 2: wood brace, 1 right and 3 down
    part(103, 0, A_WOOD_BRACE, G_WOOD, BRACE_UP),        # 3: wood brace, 1 left and 3 down
    foundation(KIND_PIER, G_PIER),                       # 4: pier
    part(101, 4, A_STEEL_POST, G_STEEL, VERTICAL),       # 5: steel post
    part(102, 0, A_STEEL_BRACE, G_STEEL, BRACE_DOWN),    # 6: steel brace \
    part(103, 0, A_STEEL_BRACE, G_STEEL, BRACE_UP),      # 7: steel brace /
    part(104, 0, A_STEEL_BEAM, G_BEAM, HORIZONTAL),      # 8: steel beam, 2 tiles across
    foundation(KIND_FOOTING, G_FOOTING),                 # 9: footing
    part(104, 0, A_GIRDER, G_GIRDER, HORIZONTAL),        # 10: heavy girder, 2 tiles across
]

def chunk(count, entries):
    body = s(count) + b''.join(entries)
    return s(len(body)) + body          # length excludes the length short itself

# ---------------------------------------------------------------- levels
# per world: sheets (backdrop, walls/water, bed objects, terrain) and terrain tile values (top, fill),
# all outside the world's animation pair tables
SHEETS = {0: (1, 2, 3, 4), 1: (15, 16, 17, 18), 2: (8, 9, 10, 11)}
GROUND = {0: (0, 1), 1: (14, 15), 2: (0, 2)}
WATER, ROCK = 0, 3          # walls value (world 0 draws it as frame 0, worlds 1/2 animate any value); bed object
BED = None                  # profile height: only the river-bed row
RIGHT, LEFT = 0, 1

AFTER = -1                  # vehicle delay: start once the previous vehicle has left the map
def behind(ms): return ('+', ms)    # vehicle delay: ms after the previous vehicle

def vehicle(kind, power, trailers=0, speed=4, delay=0, direction=RIGHT, row=0):
    """MovingRow.spawn: kinds 0-2 pull `trailers` trailers, 3 is a single vehicle, 4 a heavy one.
    The last trailer loads the deck with the full power, trailer i of n with power/(n-i).
    delay: ms after the test starts (+1500), AFTER or behind(ms)."""
    return (power, 0 if kind >= 3 else trailers, row, speed, delay, kind, direction)
def train(power, trailers, kind=1, **kw): return vehicle(kind, power, trailers, **kw)
def car(power, **kw):                     return vehicle(3, power, **kw)
def heavy(power, **kw):                   return vehicle(4, power, **kw)

SPRITE_W = {0: 36, 1: 36, 2: 36, 3: 32, 4: 48}     # widths of the vehicle sprites 95-99

def crossing_ms(v, W):
    """ms a vehicle needs to cross a map of W columns at its slowest: an animated vehicle moves
    speed*5/3 px every 4th tick of 50 ms"""
    power, trailers, row, speed, delay, kind, direction = v
    px = W * 24 + (trailers + 2) * SPRITE_W[kind]
    return px * 4 * 50 * 3 // (speed * 5)

def schedule(vehicles, W):
    """resolve AFTER (rounded up to 500 ms) and behind(ms) delays"""
    out = []
    for v in vehicles:
        delay = v[4]
        if delay == AFTER:
            delay = out[-1][4] + crossing_ms(out[-1], W)
            delay = -(-delay // 500) * 500
        elif isinstance(delay, tuple):
            delay = out[-1][4] + delay[1]
        out.append(v[:4] + (delay,) + v[5:])
    return out

def text_box(t):
    # op 25: box with text t (3-byte id), on closing go back to sub-state 3-1 = 2 (free build
    # cursor); op 55: wait until it is closed
    return [25, t >> 16, (t >> 8) & 255, t & 255, 3, 55]

def start_script(texts):
    """Chunk 0, run when the level starts: the intro boxes one after the other, then op 1 (end).
    Without it a fresh level stays in the camera-only sub-state."""
    return bytes(sum((text_box(t) for t in texts), []) + [1])

def success_script(t):
    """Chunk 1, run when the level is passed: op 24 replaces the "passed" page (text 64) by text t,
    drawn in 0xFFE070 for 3 s (the results follow as usual)."""
    return bytes([24, t >> 16, (t >> 8) & 255, t & 255, 0xFF, 0xE0, 0x70, 3, 1])

def level(world, profile, roads, budget, goal, time, parts, vehicles, intro, success=None,
          H=10, dry=(), rocks=()):
    """profile: (columns, top) runs from left to right; top = the grid row of the ground surface,
    BED for the river (ground only on row H-1), or (roof, floor) for a tunnel: ground from row
    roof, then an empty row above the floor, so that a lower road can run through with anchored
    joints.  roads: the y of each road row, each the top of some cliff (its surface edges anchor
    the deck).  parts: (first group, last group, count) unlocked, count -1 = unlimited, n > 0 = n
    pieces of each of those groups.  dry: river columns without water (footings may stand there);
    rocks: river columns with a rock on the bed (no pier there)."""
    tops = [top for n, top in profile for _ in range(n)]
    W = len(tops)
    river = [top is BED for top in tops]
    assert 12 <= W <= 63 and all(river[c] for c in dry + rocks)
    def ground(r, top):
        if top is BED:
            return r == H - 1
        if isinstance(top, tuple):
            roof, floor = top
            return roof <= r < floor - 1 or r >= floor
        return r >= top
    sheets = SHEETS[world]
    surface, fill = GROUND[world]

    backdrop = [[0] * W]
    walls = [[WATER if river[c] and c not in dry else -1 for c in range(W)] for r in range(2)]
    objects = [[-1] * W, [ROCK if c in rocks else -1 for c in range(W)]]
    terrain = []
    for r in range(H):
        terrain.append([-1 if not ground(r, top) else fill if r > 0 and ground(r - 1, top) else surface
                        for top in tops])

    body = bytearray()
    # readLevelHeader (its leading short = this level's length, written below)
    body += b(world) + b(len(roads))            # theme (world type), roadRows (road rows)
    body += s(goal) + s(time) + s(budget)       # coinGoal (spend target), timeTarget (s), startCoins (budget)
    body += b(len(parts)) + b''.join(s(first) + s(last) + b(n) for first, last, n in parts)
    # readLayers
    body += b(4)
    body += layer(W, 1, sheets[0], backdrop)
    body += layer(W, 2, sheets[1], walls)
    body += layer(W, 2, sheets[2], objects)
    body += layer(W, H, sheets[3], terrain)
    # readEntries: every column of every road row (type 0); the first y seen is vehicle row 0
    ents = [(T_ROAD, x, y) for y in roads for x in range(W)]
    body += s(len(ents)) + b''.join(b(t) + b(x) + b(y) for t, x, y in ents)
    # readVehicles: MovingRow.spawn(load, followerCount, roadRow, speed, delay, kind, direction)
    vehicles = schedule(vehicles, W)
    body += b(len(vehicles))
    for power, count, row, speed, delay, kind, direction in vehicles:
        assert row < len(roads) and speed != 0 and direction in (RIGHT, LEFT)
        body += s(power) + b(count) + b(row) + b(speed) + s(delay) + b(kind) + b(direction)
    # readScripts: 0 = start script, 1 = success script
    chunks = [start_script(intro)] + ([success_script(success)] if success else [])
    body += b(len(chunks)) + b''.join(s(len(c)) + c for c in chunks)
    return s(len(body)) + bytes(body)

TUNNEL = (3, 6)             # two-road levels: upper road on row 3, the lower one through a tunnel on row 6
WOOD_PIERS = [(G_WOOD, G_PIER, -1)]

# level(world, profile, roads, budget, coinGoal, lastLimit, unlocks, vehicles, intro texts, ...)
# The river bed is row H-2 (a foundation node), 3 rows under the road: the posts and braces reach it.
# Every deck breaks without building (under its static load or a vehicle).  The spend target is at
# or just above the price of a bridge that passes the load model above with every vehicle, alone
# and together with any vehicle it can meet (AFTER keeps opposite traffic on one road apart).
LEVELS = [
    # ---- world 0: river valley (tutorial: piers, posts, braces, money, steel, beams, footings)
    # 0: one pier and one post carry the car (tips: cards, placing, GO)
    level(0, [(4, 5), (6, BED), (4, 5)], [5], 150, 40, 60, WOOD_PIERS,
          [car(60, speed=7)], [320, 321, 322], success=380),
    # 1: a single pier: braces take the load to it
    level(0, [(5, 5), (7, BED), (4, 5)], [5], 150, 50, 70, [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 1)],
          [train(50, 2, speed=7)], [323, 324]),
    # 2: money: the medal wants less spent than the target
    level(0, [(4, 5), (8, BED), (5, 5)], [5], 150, 40, 60, WOOD_PIERS,
          [car(55, speed=7), train(55, 1, kind=0, speed=7, delay=4000)], [325]),
    # 3: traffic both ways
    level(0, [(5, 5), (9, BED), (4, 5)], [5], 200, 70, 80, WOOD_PIERS,
          [train(55, 2, kind=2, speed=7), car(55, speed=8, delay=AFTER, direction=LEFT)], [326]),
    # 4: steel for the heavy truck
    level(0, [(4, 5), (8, BED), (4, 5)], [5], 200, 50, 70, [(G_WOOD, G_STEEL, -1)],
          [heavy(90, speed=6)], [327]),
    # 5: two rivers and an island of rock
    level(0, [(4, 5), (5, BED), (3, 5), (6, BED), (4, 5)], [5], 200, 100, 110, [(G_WOOD, G_STEEL, -1)],
          [train(60, 3, speed=7), car(50, speed=8, delay=AFTER, direction=LEFT)], [328]),
    # 6: steel beams; two piers for a wide river
    level(0, [(4, 5), (12, BED), (4, 5)], [5], 300, 160, 110,
          [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 2), (G_STEEL, G_BEAM, -1)],
          [train(60, 2, speed=7), heavy(70, speed=7, delay=AFTER, direction=LEFT)], [329]),
    # 7: footings on the dry sandbanks; a single pier for the water
    level(0, [(4, 5), (11, BED), (4, 5)], [5], 200, 110, 110,
          [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 1), (G_FOOTING, G_FOOTING, -1)],
          [train(60, 2, kind=0, speed=7), car(60, speed=8, delay=AFTER, direction=LEFT)], [330],
          dry=(4, 5, 6, 12, 13, 14)),
    # 8: rocks on the river bed (no pier on a rock)
    level(0, [(5, 5), (12, BED), (5, 5)], [5], 300, 170, 130, [(G_WOOD, G_BEAM, -1), (G_FOOTING, G_FOOTING, -1)],
          [heavy(80, speed=7), train(60, 3, kind=1, speed=7, delay=AFTER, direction=LEFT)], [331], rocks=(8, 9, 12)),
    # 9: the long bridge of the valley
    level(0, [(4, 5), (16, BED), (4, 5)], [5], 400, 220, 160, [(G_WOOD, G_FOOTING, -1)],
          [train(65, 3, kind=2, speed=8), car(60, speed=8, delay=behind(4500)),
           heavy(85, speed=7, delay=AFTER, direction=LEFT)], [332], dry=(4, 5, 18, 19), success=381),

    # ---- world 1
    # 10: a short, deep gorge
    level(1, [(5, 5), (8, BED), (5, 5)], [5], 150, 50, 70, [(G_WOOD, G_STEEL, -1)],
          [heavy(80, speed=7), car(55, speed=8, delay=AFTER, direction=LEFT)], [333]),
    # 11: three rivers
    level(1, [(3, 5), (5, BED), (2, 5), (5, BED), (2, 5), (5, BED), (3, 5)], [5], 250, 140, 130,
          [(G_WOOD, G_STEEL, -1)],
          [train(60, 3, kind=0, speed=7), train(60, 2, kind=2, speed=7, delay=AFTER, direction=LEFT)], [334]),
    # 12: little steel
    level(1, [(4, 5), (12, BED), (4, 5)], [5], 200, 100, 90,
          [(G_WOOD, G_PIER, -1), (G_STEEL, G_STEEL, 3), (G_BEAM, G_BEAM, 2)],
          [heavy(85, speed=7), car(60, speed=8, delay=AFTER, direction=LEFT)], [335]),
    # 13: a dry river: footings only
    level(1, [(4, 5), (13, BED), (4, 5)], [5], 300, 180, 130,
          [(G_WOOD, G_WOOD, -1), (G_STEEL, G_BEAM, -1), (G_FOOTING, G_FOOTING, -1)],
          [train(65, 3, kind=1, speed=7), heavy(80, speed=7, delay=AFTER, direction=LEFT)], [336],
          dry=tuple(range(4, 17))),
    # 14: a taller map (11 rows, road on row 6), a long train
    level(1, [(5, 6), (10, BED), (5, 6)], [6], 250, 140, 110, [(G_WOOD, G_BEAM, -1)],
          [train(60, 4, kind=2, speed=7), heavy(75, speed=7, delay=AFTER, direction=LEFT)], [337], H=11),
    # 15: two roads, one over the other: posts from the lower deck carry the upper one
    level(1, [(3, TUNNEL), (3, 6), (8, BED), (3, 6), (3, TUNNEL)], [3, 6], 250, 150, 120, [(G_WOOD, G_BEAM, -1)],
          [car(55, speed=7), train(55, 2, kind=1, row=1, speed=7, delay=2000, direction=LEFT)], [338, 339], H=11),
    # 16: rocks and water
    level(1, [(4, 5), (14, BED), (4, 5)], [5], 350, 190, 150, [(G_WOOD, G_BEAM, -1), (G_FOOTING, G_FOOTING, -1)],
          [train(65, 3, kind=0, speed=7), car(60, speed=7, delay=behind(5000)),
           heavy(80, speed=7, delay=AFTER, direction=LEFT)], [340], dry=(4, 5, 16, 17), rocks=(9, 10, 11)),
    # 17: heavy girders
    level(1, [(4, 5), (14, BED), (4, 5)], [5], 200, 110, 110,
          [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 3), (G_STEEL, G_BEAM, -1), (G_GIRDER, G_GIRDER, -1)],
          [heavy(95, speed=6), heavy(90, speed=7, delay=AFTER, direction=LEFT)], [341]),
    # 18: islands
    level(1, [(3, 5), (6, BED), (2, 5), (7, BED), (2, 5), (6, BED), (3, 5)], [5], 450, 260, 180,
          [(G_WOOD, G_GIRDER, -1)],
          [train(70, 4, kind=1, speed=7), car(60, speed=7, delay=behind(6000)),
           heavy(85, speed=7, delay=AFTER, direction=LEFT)], [342], dry=(3, 4, 24, 25)),
    # 19: a long bridge on a small budget
    level(1, [(4, 5), (18, BED), (4, 5)], [5], 400, 230, 180, [(G_WOOD, G_GIRDER, -1)],
          [train(65, 3, kind=2, speed=8), heavy(85, speed=7, delay=AFTER, direction=LEFT),
           car(60, speed=8, delay=AFTER)], [343], dry=(4, 21), success=382),

    # ---- world 2
    # 20: a new land
    level(2, [(5, 5), (10, BED), (5, 5)], [5], 250, 140, 110, [(G_WOOD, G_BEAM, -1)],
          [train(60, 3, kind=0, speed=7), car(65, speed=8, delay=AFTER, direction=LEFT)], [344]),
    # 21: a deep valley (road on row 7) with a dry bed: footings
    level(2, [(4, 7), (13, BED), (4, 7)], [7], 300, 160, 140,
          [(G_WOOD, G_WOOD, -1), (G_STEEL, G_BEAM, -1), (G_FOOTING, G_FOOTING, -1)],
          [heavy(85, speed=7), train(60, 3, kind=1, speed=7, delay=AFTER, direction=LEFT)], [345], H=12,
          dry=tuple(range(4, 17))),
    # 22: two roads over a wide river
    level(2, [(3, TUNNEL), (3, 6), (10, BED), (3, 6), (3, TUNNEL)], [3, 6], 450, 260, 200, [(G_WOOD, G_GIRDER, -1)],
          [train(60, 3, kind=2, row=1, speed=7), heavy(70, speed=7, delay=3000, direction=LEFT)], [346], H=11),
    # 23: few piers, few girders
    level(2, [(4, 5), (15, BED), (4, 5)], [5], 400, 230, 150,
          [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 2), (G_STEEL, G_BEAM, -1), (G_GIRDER, G_GIRDER, 2)],
          [train(65, 3, kind=1, speed=8), heavy(85, speed=7, delay=AFTER, direction=LEFT)], [347]),
    # 24: a busy road
    level(2, [(4, 5), (12, BED), (4, 5)], [5], 250, 140, 130, [(G_WOOD, G_GIRDER, -1)],
          [car(60, speed=8), train(65, 2, kind=0, speed=8, delay=behind(3000)),
           heavy(85, speed=7, delay=AFTER, direction=LEFT),
           car(60, speed=7, delay=behind(4000), direction=LEFT)], [348]),
    # 25: a rocky river: footings and girders
    level(2, [(4, 5), (16, BED), (4, 5)], [5], 450, 260, 180, [(G_WOOD, G_BEAM, -1), (G_FOOTING, G_GIRDER, -1)],
          [train(70, 3, kind=2, speed=7), heavy(90, speed=7, delay=AFTER, direction=LEFT)], [349],
          dry=(4, 5, 6, 13, 14, 18, 19), rocks=(8, 9, 10, 16)),
    # 26: archipelago
    level(2, [(3, 5), (5, BED), (2, 5), (5, BED), (2, 5), (5, BED), (2, 5), (5, BED), (3, 5)], [5], 400, 250, 160,
          [(G_WOOD, G_GIRDER, -1)],
          [train(70, 4, kind=0, speed=8), heavy(90, speed=7, delay=AFTER, direction=LEFT),
           car(65, speed=7, delay=behind(3000), direction=LEFT)],
          [350]),
    # 27: two roads, heavy traffic on both
    level(2, [(3, TUNNEL), (4, 6), (10, BED), (4, 6), (3, TUNNEL)], [3, 6], 550, 320, 280, [(G_WOOD, G_GIRDER, -1)],
          [heavy(75, speed=7), train(65, 3, kind=1, row=1, speed=7, delay=2000, direction=LEFT),
           car(60, speed=8, delay=AFTER, direction=LEFT)], [351], H=11),
    # 28: the widest river, three piers
    level(2, [(4, 5), (20, BED), (4, 5)], [5], 600, 370, 220,
          [(G_WOOD, G_WOOD, -1), (G_PIER, G_PIER, 3), (G_STEEL, G_BEAM, -1), (G_FOOTING, G_GIRDER, -1)],
          [train(70, 4, kind=2, speed=8), heavy(90, speed=7, delay=AFTER, direction=LEFT)], [352],
          dry=(4, 5, 6, 21, 22, 23)),
    # 29: the last bridge of the campaign
    level(2, [(4, 5), (9, BED), (2, 5), (9, BED), (4, 5)], [5], 450, 260, 180, [(G_WOOD, G_GIRDER, -1)],
          [heavy(95, speed=7), car(65, speed=7, delay=behind(3500)),
           train(70, 4, kind=0, speed=8, delay=AFTER, direction=LEFT),
           heavy(90, speed=7, delay=behind(5000), direction=LEFT)],
          [353], success=383),

    # ---- special levels
    # 30: bonus level (menu 7 follows it)
    level(1, [(4, 5), (22, BED), (4, 5)], [5], 750, 440, 260, [(G_WOOD, G_GIRDER, -1)],
          [train(75, 5, kind=1, speed=8), car(65, speed=8, delay=behind(6000)),
           heavy(95, speed=7, delay=AFTER, direction=LEFT),
           train(70, 3, kind=2, speed=7, delay=behind(5000), direction=LEFT)],
          [354], dry=(4, 5, 24, 25), success=384),
    # 31: the grand finale (pages 120-123 follow it): two roads over a wide river
    level(2, [(3, TUNNEL), (3, 6), (14, BED), (3, 6), (3, TUNNEL)], [3, 6], 850, 510, 330, [(G_WOOD, G_GIRDER, -1)],
          [train(65, 3, kind=0, row=1, speed=7), heavy(80, speed=7, delay=2000, direction=LEFT),
           car(60, speed=8, delay=AFTER), train(60, 2, kind=2, row=1, speed=7, delay=AFTER, direction=LEFT)],
          [355, 356], H=11, dry=(6, 7, 18, 19)),
]

def build():
    out = bytearray()
    out += b(0)                                   # loadUnlockTable: count N, then N bytes (none)
    out += chunk(len(TYPES), TYPES)               # readTypeTable
    out += chunk(len(ATTRS), ATTRS)               # readAttributeTable (part attributes)
    out += s(0)                                   # ignored short
    out += s(len(LEVELS)) + b''.join(LEVELS)
    return bytes(out)

if __name__ == '__main__':
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                             '..', 'src', 'main', 'resources', 'data')
    data = build()
    open(out, 'wb').write(data)
    print(len(data), 'bytes written to', out)
