/*
 * Manages placed parts on a tile grid. Each instance snaps to the grid, joins a shared list sorted
 * for painting, and links to shared path nodes taken from per-type offset and link tables.
 * rebuildLinks rebuilds every path node from that list whenever the static built flag is false.
 * clearLinks, attach and reset clear that flag, so the next rebuild picks up the change. The
 * constructor and removeFromList move a remaining count shared by all types of a group, and
 * updateFalling drops unlinked parts each frame until tryDropAt reports a landing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Npc {

    /**
     * Attached parts in ascending sortKey order, kept by attach; painting and rebuildLinks walk it
     * front to back.
     */
    public static Vector sortedItems = new Vector(128);
    /**
     * Each pair is a tile offset from the part's own tile, so a type has length / 2 path nodes.
     */
    public static byte[][] nodeOffsets; // [type][idx] nodeOffsets : x,y
    /**
     * Each pair holds two indexes into linkedNodes, whose order follows the pairs of nodeOffsets.
     */
    public static byte[][] nodeLinks; // [type][idx] nodeLinks : nodeA, nodeB
    public static short[][] itemData; // [type][field]: 0 kind, 1 sprite, 2 preview sprite, 3 frame, 5/6 draw offset, 7 layer, 8 attribute row, 9 group, 10 remaining count
    /**
     * Rows are chosen by itemData field 8; buildLinks hands the row to path nodes as stats, column
     * 13 picks debris and hint, and paint divides by entry 1.
     */
    public static short[][] attrTable;
    public static int[] attrNameIds;
    /**
     * Always a multiple of TILE_SIZE after construction; posY is measured from the grid top, and
     * screen y adds barTop - gridRows * TILE_SIZE.
     */
    public int posX;
    public int posY;
    public int typeIndex;
    public int sortKey;
    /**
     * Zero while resting; any positive value makes updateFalling move the part and makes
     * rebuildLinks skip it.
     */
    public int fallSpeed;
    public Vector linkedNodes = new Vector(4);
    /**
     * A type listed in the first Game.roadRows entries is treated as locked: finishBuild does not
     * push it to the undo list and paint draws no load markers for it.
     */
    public static int roadTypes[] = null;
    /**
     * Node-grid rows that clearBlockedCells fills with edge nodes and that a squash in tryDropAt
     * must keep clear of.
     */
    public static int roadTileRows[] = null;
    public static short createdCount;
    public static short completedCount;
    /**
     * True once rebuildLinks has built the node graph; any change to parts sets it false again.
     */
    public static boolean built;
    /**
     * Zeroed by MovingRow on every update while no test runs.
     */
    public static int state;

    /**
     * Removes this part from every node it touched and sets built false so the node graph is
     * rebuilt without it.
     */
    public final void clearLinks() {
        built = false;
        for (int i = 0; i < linkedNodes.size(); i++) {
            ((PathNode) linkedNodes.elementAt(i)).attachedParts.removeElement(this);
        }

        linkedNodes.removeAllElements();
        // Only the first Game.roadRows entries of roadTypes are used; cells of a matching
        // row that hold this object are cleared.
        for (int row = 0; row < Game.roadRows; row++) {
            if (typeIndex == roadTypes[row]) {
                for (int column = 0; column < Game.roadCells[row].length; column++) {
                    if (Game.roadCells[row][column] == this) {
                        Game.roadCells[row][column] = null;
                    }
                }

            }
        }
    }

    /**
     * Splits amount over the linked nodes by integer division, so 10 over 3 nodes passes 3 to each
     * and drops 1. With no nodes the division is skipped and nothing is passed on.
     */
    public final void spreadAmount(int amount) {
        if (linkedNodes.size() >= 1) {
            amount /= linkedNodes.size();
        }
        for (int i = 0; i < linkedNodes.size(); i++) {
            ((PathNode) linkedNodes.elementAt(i)).distributePenalty(amount);
        }

    }

    public final void finishBuild() {
        // Kind is the low three bits of field 0; kind 4 only unlinks and stays in sortedItems.
        if ((itemData[typeIndex][0] & 7) == 4) {
            clearLinks();
        } else {
            boolean isLocked = false;
            for (int row = 0; row < Game.roadRows; row++) {
                if (typeIndex == roadTypes[row]) {
                    isLocked = true;
                }
            }
            if (!isLocked) {
                Game.undoParts.addElement(this);
            }
            // Stays -1 when attribute column 13 holds a value other than 1 to 4.
            int debrisSprite = -1;
            if (itemData[typeIndex][8] == -1) {
                debrisSprite = 142;
            } else {
                switch (attrTable[itemData[typeIndex][8]][13]) {
                    default:
                        break;
                    case 1:
                        debrisSprite = 142;
                        break;
                    case 2:
                        debrisSprite = 144;
                        break;
                    case 4:
                        debrisSprite = 141;
                        break;
                    case 3:
                        debrisSprite = 143;
                        break;
                }
            }
            // One debris effect per linked node, all at the part's screen position rather than at
            // the nodes.
            for (int i = 0; i < linkedNodes.size(); i++) {
                Game.spawnEffect(8, posX, posY + (Game.barTop - Game.gridRows * Game.TILE_SIZE), (short) debrisSprite, (short) 0, 0);
            }

            Game.addEffect(13, posX, posY + (Game.barTop - Game.gridRows * Game.TILE_SIZE));
            // Math.max keeps a stronger shake already running.
            Game.shakeAmount = Math.max(Game.shakeAmount, 6);
            completedCount++;
            // Unlinking before removeFromList leaves no node holding the part once it leaves the
            // list and returns its group count.
            clearLinks();
            removeFromList();
        }
    }

    public final void showTip() {
        // Shows hint 16 only when the attribute row's column 13 is 3, otherwise hint 15, and only
        // while flag 2 is set.
        if (HG.hasFlag(2)) {
            int dialogID = 15;
            if (itemData[typeIndex][8] != -1) {
                switch (attrTable[itemData[typeIndex][8]][13]) {
                    default:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 4:
                        break;
                    case 3:
                        dialogID = 16;
                        break;
                }
            }
            HG.showHint(dialogID);
        }
    }

    /**
     * Unlinking first takes the part out of the path graph; a fallSpeed of 1 hands it to
     * updateFalling.
     */
    public final void startFalling() {
        clearLinks();
        fallSpeed = 1;
    }

    /**
     * Preview draws sprite field 2 shifted 5 px right and nothing when it is -1; normal mode draws
     * sprite field 1 and then one load marker per linked node with stats.
     */
    public final void paint(Graphics g, boolean preview) {
        int x, y;
        x = this.posX - itemData[typeIndex][5];
        y = (Game.barTop - Game.gridRows * Game.TILE_SIZE) + this.posY - itemData[typeIndex][6];
        if (preview) {
            if (itemData[typeIndex][2] == -1) {
                return;
            }
            // Frame -32768 means animated: the frame alternates 0 and 1 each 650 animTicks, with
            // posX added before taking the parity.
            if (itemData[typeIndex][3] == -32768) {
                HG.drawSprite(g, x + 5, y, itemData[typeIndex][2], (this.posX + Game.animTicks / 650) % 2);
            } else {
                HG.drawSprite(g, x + 5, y, itemData[typeIndex][2], itemData[typeIndex][3]);
            }
            return;
        }
        if (itemData[typeIndex][3] == -32768) {
            HG.drawSprite(g, x, y, itemData[typeIndex][1], (this.posX + Game.animTicks / 650) % 2);
        } else {
            HG.drawSprite(g, x, y, itemData[typeIndex][1], itemData[typeIndex][3]);
        }
        boolean isLocked = false;
        for (int row = 0; row < Game.roadRows; row++) {
            if (typeIndex == roadTypes[row]) {
                isLocked = true;
            }
        }
        if (isLocked) {
            return;
        }

        for (int i = 0; i < linkedNodes.size(); i++) {
            PathNode pathNode;
            if ((pathNode = (PathNode) linkedNodes.elementAt(i)).stats == null) {
                continue;
            }
            // Load is cost + bonus + penalty as a percent of stats[1]; for example 30 + 0 + 10
            // over 80 gives 50.
            int loadPercent = (pathNode.cost + pathNode.bonus + pathNode.penalty) * 100 / pathNode.stats[1];
            if (pathNode.isUnreachable()) {
                loadPercent = 100;
            }
            // Bands of about one eighth each: 50 lands in frame 3, 99 in frame 7, and 100 or more,
            // or an unreachable node, in frame 8.
            int frame = loadPercent < 13 ? 0 : loadPercent <= 25 ? 1 : loadPercent <= 38 ? 2 : loadPercent <= 50 ? 3 : loadPercent < 63 ? 4 : loadPercent < 75 ? 5 : loadPercent < 88 ? 6 : loadPercent < 100 ? 7 : 8;
            // The marker is placed at the node's tile, not at the part.
            HG.drawSprite(g, pathNode.tileX * Game.TILE_SIZE, pathNode.tileY * Game.TILE_SIZE + (Game.barTop - Game.gridRows * Game.TILE_SIZE), 198, frame);
        }

    }

    /**
     * Circular search for the next (forward true) or previous type with the same group value;
     * returns itemType itself when no other type shares it.
     */
    public static final int findNextSameGroup(int itemType, boolean forward) {
        // For example, with groups 5, 7, 5, 7 on types 0 to 3, a forward search from type 3 wraps
        // and returns 1, and a backward search from 1 wraps to 3.
        short groupID = itemData[itemType][9];
        if (forward) {
            for (int type = itemType + 1; type < itemData.length; type++) {
                if (itemData[type][9] == groupID) {
                    return type;
                }
            }

            for (int type = 0; type < itemType; type++) {
                if (itemData[type][9] == groupID) {
                    return type;
                }
            }
        } else {
            for (int type = itemType - 1; type >= 0; type--) {
                if (itemData[type][9] == groupID) {
                    return type;
                }
            }

            for (int type = itemData.length - 1; type > itemType; type--) {
                if (itemData[type][9] == groupID) {
                    return type;
                }
            }

        }
        return itemType;
    }

    /**
     * Either branch ends in PathNode.recalculate so the graph reflects the change right away.
     */
    public final void setAttached(boolean attached) {
        if (!attached) {
            clearLinks();
            removeFromList();
        } else {
            attach();
        }
        PathNode.recalculate();
    }

    /**
     * Adds 12 before truncating to a multiple of TILE_SIZE; if TILE_SIZE were 24, x = 35 gives 47
     * / 24 = 1, so posX 24.
     */
    public Npc(int itemType, int x, int y, boolean registerAction) {
        typeIndex = itemType;
        posX = (x + 12) / Game.TILE_SIZE * Game.TILE_SIZE;
        posY = (y + 12) / Game.TILE_SIZE * Game.TILE_SIZE;
        // Only player actions count toward createdCount and go on the undo list.
        if (registerAction) {
            createdCount++;
            Game.undoParts.addElement(this);
        }
        // A positive count is lowered on every type of this group, this type included, so all of
        // them show the same remaining count.
        if (itemData[typeIndex][10] > 0) {
            for (int type = 0; type < itemData.length; type++) {
                if (itemData[type][9] == itemData[typeIndex][9]) {
                    itemData[type][10]--;
                }
            }

        }
    }

    public final synchronized void attach() {
        built = false;
        // order by layer, then by row, then by column
        sortKey = itemData[typeIndex][7] * 32768 + (Game.gridRows * Game.TILE_SIZE - this.posY) * 128 + this.posX;
        // Inserting before the first strictly larger key places a new part after existing parts
        // with an equal key.
        for (int i = 0; i < sortedItems.size(); i++) {
            if (((Npc) sortedItems.elementAt(i)).sortKey > sortKey) {
                sortedItems.insertElementAt(this, i);
                return;
            }
        }

        sortedItems.addElement(this);
    }

    public final synchronized void removeFromList() {
        // Counts of -1 or less are left alone; zero or more is raised on every type of the group.
        if (itemData[typeIndex][10] >= 0) {
            for (int type = 0; type < itemData.length; type++) {
                if (itemData[type][9] == itemData[typeIndex][9]) {
                    itemData[type][10]++;
                }
            }

        }


        sortedItems.removeElement(this);
    }

    /**
     * Empties the list and counters; itemData counts are not restored here.
     */
    public static final void reset() {
        sortedItems.removeAllElements();
        createdCount = 0;
        completedCount = 0;
        built = false;
    }

    public final void buildLinks() {
        linkedNodes.removeAllElements();
        short attrID;
        // Without an attribute row (-1) the nodes get null stats.
        short stats[] = (attrID = itemData[typeIndex][8]) != -1 ? attrTable[attrID] : null;

        for (int i = 0; i < nodeOffsets[typeIndex].length; i += 2) {
            // findOrCreate gets the node for this tile, so parts reaching the same tile can share
            // one node.
            linkedNodes.addElement(PathNode.findOrCreate(this, posX / Game.TILE_SIZE + nodeOffsets[typeIndex][i + 0], posY / Game.TILE_SIZE + nodeOffsets[typeIndex][i + 1], stats));
        }

        for (int i = 0; i < nodeLinks[typeIndex].length; i += 2) {
            ((PathNode) linkedNodes.elementAt(nodeLinks[typeIndex][i + 0])).addNeighbour((PathNode) linkedNodes.elementAt(nodeLinks[typeIndex][i + 1]), stats);
        }

    }

    public static final void rebuildLinks() {
        // Does nothing while built is true, so it can be called every frame cheaply.
        if (built) {
            return;
        }
        PathNode.clearAll();
        for (int i = 0; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).fallSpeed == 0) {
                obj.buildLinks();
            }
        }

        // Runs after the parts so its findOrCreate calls see the nodes the parts created.
        clearBlockedCells();
        built = true;
    }

    private static final void clearBlockedCells() {
        // Stops one column early because each check also reads column col + 1.
        for (int col = 0; col < Game.terrainLayer.length - 1; col++) {
            for (int row = 0; row < Game.terrainLayer[col].length; row++) {
                // Skips the pair unless both cells are filled and, below row 0, both cells above
                // are empty, so only top surfaces are used.
                if (Game.terrainLayer[col][row] == -1 || Game.terrainLayer[col + 1][row] == -1 || (row != 0 && (Game.terrainLayer[col][row - 1] != -1 || Game.terrainLayer[col + 1][row - 1] != -1))) {
                    continue;
                }
                int cx = col + 1;
                // Converts an terrainLayer row to a node-grid row.
                int cy = Game.gridRows - Game.terrainRows + row;
                for (int i = 0; i < roadTileRows.length; i++) {
                    if (roadTileRows[i] != cy) {
                        continue;
                    }

                    // Only tiles that already hold a node are passed to findOrCreate.
                    if (PathNode.grid[cx][cy] != null) {
                        PathNode.findOrCreate(null, cx, cy, null);
                    }
                    break;
                }

            }

        }

        // Every entry of roadTileRows also gets a node at the left edge, 0, and the right edge,
        // terrainLayer.length.
        for (int i = 0; i < roadTileRows.length; i++) {
            PathNode.findOrCreate(null, 0, roadTileRows[i], null);
            PathNode.findOrCreate(null, Game.terrainLayer.length, roadTileRows[i], null);
        }

    }

    public static final void updateFalling() {
        // Moves each falling part down by its speed in px; speed grows by 1 every third frame, so
        // the fall accelerates.
        for (int i = 0; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).fallSpeed <= 0) {
                continue;
            }
            obj.posY += obj.fallSpeed;

            if ((Game.frameCounter % 3) == 0) {
                obj.fallSpeed++;
            }
            // The part's y is turned into screen coordinates before the landing test.
            if (tryDropAt(obj.posX, obj.posY + (Game.barTop - Game.gridRows * Game.TILE_SIZE), false)) {
                obj.removeFromList();
            }

        }

    }

    /**
     * Coordinates are screen pixels; true means landed and also plays the landing effect. A
     * negative x counts as landed with no effect.
     */
    public static final boolean tryDropAt(int posX, int posY, boolean squash) {
        int tx;
        int ty;
        if (posX < 0) {
            return true;
        }
        // Below the bar it lands only where objectLayer has the column and theme is set;
        // otherwise it keeps falling.
        if (posY > Game.barTop - 12) {
            tx = posX / Game.TILE_SIZE;
            if (Game.objectLayer != null && tx < Game.objectLayer.length && Game.theme != 0) {
                // A filled second entry of the objectLayer column plays effect 12, otherwise 11; a
                // squash plays two effects half a sprite width either side of posX.
                if (Game.objectLayer[tx].length > 1 && Game.objectLayer[tx][1] != -1) {
                    if (!squash) {
                        Game.addEffect(12, posX, posY);
                    } else {
                        Game.addEffect(12, posX + HG.spriteTable[1404] / 2, posY);
                        Game.addEffect(12, posX - HG.spriteTable[1404] / 2, posY);
                    }
                } else if (!squash) {
                    Game.addEffect(11, posX, posY);
                } else {
                    Game.addEffect(14, posX + HG.spriteTable[1394] / 2, posY);
                    Game.addEffect(14, posX - HG.spriteTable[1394] / 2, posY);
                }
                return true;
            }
            return false;
        }

        tx = posX / Game.TILE_SIZE;
        // Converts screen y to a grid row, then to a terrainLayer row by subtracting the rows
        // above the terrain; with gridRows 10 and a terrain height of 4, grid row 8 becomes row 2.
        ty = (posY - (Game.barTop - Game.gridRows * Game.TILE_SIZE)) / Game.TILE_SIZE - (Game.gridRows - Game.terrainLayer[0].length);

        // Column 0 and row 0 never land here because of the strict > 0 tests.
        if (Game.terrainLayer != null && tx > 0 && ty > 0 && tx < Game.terrainLayer.length && ty < Game.terrainLayer[tx].length && Game.terrainLayer[tx][ty] != -1) {
            // Landing on an terrainLayer cell plays the sound one cell higher.
            Game.addEffect(12, posX, posY - Game.TILE_SIZE);
            return true;
        }

        // Same tx and ty, checked against objectLayer bounds before it is read.
        if (Game.objectLayer == null || tx <= 0 || ty <= 0 || tx >= Game.objectLayer.length || ty >= Game.objectLayer[tx].length) {
            return false;
        }


        if (squash) {
            for (int i = 0; i < roadTileRows.length; i++) {
                // A squash whose row is within two rows of gridRows minus an entry of
                // roadTileRows does not land.
                if (Game.gridRows - roadTileRows[i] == ty || Game.gridRows - roadTileRows[i] == ty + 1 || Game.gridRows - roadTileRows[i] == ty + 2) {
                    return false;
                }
            }

        }

        if (Game.objectLayer[tx][ty] != -1) {
            Game.addEffect(12, posX, posY);
            return true;
        }
        return false;
    }

    /**
     * Preview pass over every part; the visible window is widened 53 px to the left and 48 px to
     * the right.
     */
    public static final void paintRange(Graphics g, int xStart, int xEnd) {
        for (int i = 0; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).posX >= xStart - 48 - 5 && obj.posX <= xEnd + 48) {
                obj.paint(g, true);
            }
        }

    }

    /**
     * Stops at the first key above 65536, which is layer 2 at row 0 and column 0, and returns its
     * index for paintFrom.
     */
    public static final int paintUntil(Graphics g, int xStart, int xEnd) {
        for (int i = 0; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).sortKey > 65536) {
                return i;
            }
            if (obj.posX >= xStart - 48 - 5 && obj.posX <= xEnd + 48) {
                obj.paint(g, false);
            }
        }

        return sortedItems.size();
    }

    /**
     * Continues from paintUntil's index and stops past 131072, layer 4 at row 0 and column 0,
     * returning the index for paintRangeFrom.
     */
    public static final int paintFrom(Graphics g, int xStart, int xEnd, int from) {
        for (int i = from; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).sortKey > 131072) {
                return i;
            }
            if (obj.posX >= xStart - 48 - 5 && obj.posX <= xEnd + 48) {
                obj.paint(g, false);
            }
        }

        return sortedItems.size();
    }

    /**
     * Draws all remaining parts in the window, whatever their key.
     */
    public static final void paintRangeFrom(Graphics g, int xStart, int xEnd, int from) {
        for (int i = from; i < sortedItems.size(); i++) {
            Npc obj;
            if ((obj = (Npc) sortedItems.elementAt(i)).posX >= xStart - 48 - 5 && obj.posX <= xEnd + 48) {
                obj.paint(g, false);
            }
        }

    }

    /**
     * Snaps like the constructor and tests every node offset of the type; kinds other than 1, 2
     * and 3 are always placeable.
     */
    public static final boolean canPlace(int itemType, int x, int y) {
        int snappedX = (x + 12) / Game.TILE_SIZE * Game.TILE_SIZE;
        int snappedY = (y + 12) / Game.TILE_SIZE * Game.TILE_SIZE;
        int navX;
        int navY;
        int kind;
        kind = itemData[itemType][0] & 7;
        switch (kind) {
            default:
                break;
            case 1:
                for (int i = 0; i < nodeOffsets[itemType].length; i += 2) {
                    navX = snappedX / Game.TILE_SIZE + nodeOffsets[itemType][i + 0];
                    navY = snappedY / Game.TILE_SIZE + nodeOffsets[itemType][i + 1];
                    // Kind 1 accepts a column equal to objectLayer.length, the right edge, and
                    // rows up to gridRows - 2.
                    if (navX < 0 || navX > Game.objectLayer.length) {
                        return false;
                    }
                    if (navY < 0 || navY > Game.gridRows - 2) {
                        return false;
                    }
                    // For a free node or one with stats, navY becomes an terrainLayer row; the cells
                    // left and right of the node in the row above must be empty.
                    if ((PathNode.grid[navX][navY] == null || PathNode.grid[navX][navY].stats != null) && (navY += Game.terrainRows - Game.gridRows) > 0 && navY < Game.terrainRows - 1) {
                        // The column test stops at the right edge; the left cell is always read at
                        // navX - 1.
                        if (navX < Game.terrainLayer.length && Game.terrainLayer[navX][navY - 1] != -1) {
                            return false;
                        }
                        if (Game.terrainLayer[navX - 1][navY - 1] != -1) {
                            return false;
                        }
                    }
                }

                break;
            case 2:
            case 3:
                for (int i = 0; i < nodeOffsets[itemType].length; i += 2) {
                    navX = snappedX / Game.TILE_SIZE + nodeOffsets[itemType][i + 0];
                    navY = snappedY / Game.TILE_SIZE + nodeOffsets[itemType][i + 1];
                    // Kinds 2 and 3 must stay strictly inside objectLayer columns and within the
                    // grid rows.
                    if (navX < 0 || navX > Game.objectLayer.length - 1) {
                        return false;
                    }
                    if (navY < 0 || navY > Game.gridRows - 1) {
                        return false;
                    }
                    // A free node or one with stats is allowed only on row gridRows - 2, with
                    // both neighbouring cells of terrainLayer row terrainRows - 2 empty and, per
                    // kind, the second entry of wallLayer or objectLayer empty.
                    if (PathNode.grid[navX][navY] == null || PathNode.grid[navX][navY].stats != null) {
                        if (navY != Game.gridRows - 2) {
                            return false;
                        }
                        if (Game.terrainLayer[navX][Game.terrainRows - 2] != -1) {
                            return false;
                        }
                        if (Game.terrainLayer[navX - 1][Game.terrainRows - 2] != -1) {
                            return false;
                        }
                        if (kind == 3 && (Game.wallLayer[navX][1] != -1 || Game.wallLayer[navX - 1][1] != -1)) {
                            return false;
                        }
                        if (kind == 2 && (Game.objectLayer[navX][1] != -1 || Game.objectLayer[navX - 1][1] != -1)) {
                            return false;
                        }
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Marks each node of the type with a 4x4 square in the given colour, centred on the node
     * offset scaled by TILE_SIZE from (x, y).
     */
    public static final void paintCells(Graphics g, int itemType, int x, int y, int color) {
        g.setColor(color);
        int i = 0;
        while (i < nodeOffsets[itemType].length) {
            g.fillRect(nodeOffsets[itemType][i + 0] * Game.TILE_SIZE + x - 2, nodeOffsets[itemType][i + 1] * Game.TILE_SIZE + y - 2, 4, 4);
            i += 2;
        }
    }

}
