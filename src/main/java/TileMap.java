/*
 * Loads a binary map and its two tilesets, and renders a 240x320 view through a back buffer a few
 * tiles larger than the screen, with positions that wrap around. The map file holds a width byte,
 * a height byte, two bytes per cell (base and overlay layer) and one flag byte per cell. moveView
 * scrolls by redrawing only the tile columns or rows entering the buffer, at their wrapped
 * position, and reloads the whole buffer after loading or a large jump. drawView blits the buffer
 * in up to four pieces to undo the wrap. Callers set mapId and the tileset names, call loadMap,
 * then moveView before each drawView.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte mapId;
    /**
     * Two interleaved bytes per cell: base layer then overlay layer. The low 6 bits are the tile
     * index (63 marks empty) and the raw byte goes to tileFlipTransform.
     */
    private byte[] cellData;
    private byte[] cellFlags;
    private int mapWidth;
    private int mapHeight;
    private int tilesetColumns;
    private int overlayTilesetColumns;
    public static byte tileWidth;
    public static byte tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    public String tilesetName;
    public String overlayTilesetName;
    public Image tileset;
    public Image overlayTileset;
    private static TileMap instance;

    // 地图视际信息
    private int viewX;
    /**
     * viewX/viewY are the tile-aligned pixel positions of the buffer's trailing edge;
     * targetX/targetY are the exact requested scroll.
     */
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferTilesX;
    private int bufferTilesY;
    private int targetX;
    private int targetY;
    private int bufferOriginX;
    private int bufferOriginY;
    private Graphics bufferGraphics;
    private Image buffer;
    private boolean needsRedraw = true;

    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Cells outside the map draw nothing, leaving old buffer content. An empty base cell is filled
     * black, and an empty overlay cell is skipped. Example: tile 20 in an 8-column tileset comes
     * from source (64, 32).
     */
    private void drawCell(Graphics g, int layer, int row, int col, int dx, int dy) {
        if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
            byte raw;
            byte tile = (byte) ((raw = this.getCellByte(col, row, layer)) & 63);
            switch (layer) {
                case 0:
                    if (tile == 63) {
                        g.setColor(0);
                        GraphicsUtil.fillArea(g, 0, dx, dy, tileWidth, tileHeight);
                    } else {
                        GraphicsUtil.drawFrame(g, tileset, tile % tilesetColumns * tileWidth,
                                tile / tilesetColumns * tileHeight, tileWidth, tileHeight, ImageUtil.tileFlipTransform(raw), dx, dy);
                    }
                    break;
                case 1:
                    if (tile != 63) {
                        GraphicsUtil.drawFrame(g, overlayTileset, tile % overlayTilesetColumns * tileWidth,
                                tile / overlayTilesetColumns * tileHeight, tileWidth, tileHeight, ImageUtil.tileFlipTransform(raw), dx, dy);
                    }
            }
        }
    }

    /**
     * Tileset column counts divide by a fixed 16, the same as the tile size set in readMap.
     */
    public final void loadMap() {
        loadTilesets();
        readMap("/m/" + mapId + ".hy");
        tilesetColumns = tileset.getWidth() / 16;
        overlayTilesetColumns = overlayTileset.getWidth() / 16;
    }

    public final void loadTilesets() {
        tileset = ImageUtil.loadImage("/m/" + tilesetName);
        overlayTileset = ImageUtil.loadImage("/m/" + overlayTilesetName);
        // The buffer is created only once; setting needsRedraw makes the next moveView do a full
        // reload.
        if (buffer == null) {
            createBuffer(2, 2);
        }
        needsRedraw = true;
    }

    /**
     * Dropping the buffer makes the next loadTilesets recreate it.
     */
    public final void release() {
        cellData = null;
        cellFlags = null;
        tileset = null;
        overlayTileset = null;
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * With margin 2: (240+8)/16+2 = 17 tiles = 272 px wide and (320+8)/16+2 = 22 tiles = 352 px
     * high, with a 32 px origin margin on each axis.
     */
    private void createBuffer(int marginX, int marginY) {
        viewWidth = 240;
        viewHeight = 320;
        bufferTilesX = (viewWidth + (tileWidth >> 1)) / tileWidth + marginX;
        bufferTilesY = (viewHeight + (tileHeight >> 1)) / tileHeight + marginY;
        bufferWidth = bufferTilesX * tileWidth;
        bufferHeight = bufferTilesY * tileHeight;
        bufferOriginX = marginX * tileWidth;
        bufferOriginY = marginY * tileHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    public final void moveView(int x, int y) {
        // The test equals |dx|/bufferWidth + |dy|/bufferHeight > 1. A pure 272 px horizontal move
        // is exactly 1 and scrolls incrementally, while 300 px forces a reload.
        int dist1 = Math.abs(x - targetX) * bufferHeight;
        int dist2 = Math.abs(y - targetY) * bufferWidth;
        if (dist1 + dist2 > bufferHeight * bufferWidth) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            reloadBuffer(x, y);
            needsRedraw = false;
        } else {
            targetX = x;
            targetY = y;
            // While the target is more than bufferOriginX ahead of viewX, the map column one
            // buffer-width past viewX is drawn into the slot of the column at viewX, which has
            // left the view. Then viewX advances one tile.
            if (x > this.viewX + this.bufferOriginX) {
                while (this.targetX > this.viewX + this.bufferOriginX) {
                    this.redrawRows(this.getNextColumn(), this.getViewTileY(),
                                        this.getRowsLeft(), this.getOffsetX(), this.getOffsetY());
                    this.viewX += tileWidth;
                }
            } else if (this.targetX < this.viewX) {
                // Moving back steps viewX first, so the column redrawn is the newly exposed one at
                // viewX.
                do {
                    this.viewX -= tileWidth;
                    this.redrawRows(this.getViewTileX(), this.getViewTileY(),
                            this.getRowsLeft(), this.getOffsetX(), this.getOffsetY());
                } while (this.targetX < this.viewX);
            }

            if (y > this.viewY + this.bufferOriginY) {
                while (this.targetY > this.viewY + this.bufferOriginY) {
                    this.redrawColumns(this.getViewTileX(), this.getNextRow(),
                                        this.getColumnsLeft(), this.getOffsetX(), this.getOffsetY());
                    this.viewY += tileHeight;
                }
            } else if (y < this.viewY) {
                do {
                    this.viewY -= tileHeight;
                    this.redrawColumns(this.getViewTileX(), this.getViewTileY(),
                            this.getColumnsLeft(), this.getOffsetX(), this.getOffsetY());
                } while (this.viewY > this.targetY);
            }
        }
    }

    /**
     * Draws map column newTileX down the full buffer height at buffer x tx. The first count rows
     * run from ty to the buffer bottom, the rest wrap to the top. Example: bufferHeight 352 and
     * viewY 320 give ty 320 and count 2, so rows 0-1 land at y 320 and 336, and rows 2-21 land at
     * 0..304.
     */
    private void redrawRows(int newTileX, int rowStart, int count, int tx, int ty) {
        int wrappedY;
        int y;
        for (int i = 0; i < count; ++i) {
            y = ty + i * tileHeight;
            this.drawCell(bufferGraphics, 0, rowStart + i, newTileX, tx, y);
            this.drawCell(bufferGraphics, 1, rowStart + i, newTileX, tx, y);
        }
        for (int i = count; i < bufferTilesY; ++i) {
            wrappedY = (i - count) * tileHeight;
            this.drawCell(bufferGraphics, 0, rowStart + i, newTileX, tx, wrappedY);
            this.drawCell(bufferGraphics, 1, rowStart + i, newTileX, tx, wrappedY);
        }

    }

    /**
     * Same as redrawRows with the axes swapped: one map row across the buffer width, wrapping at
     * the right edge.
     */
    private void redrawColumns(int colStart, int newTileY, int count, int tx, int ty) {
        int i;
        int x;
        for (i = 0; i < count; ++i) {
            x = tx + i * tileWidth;
            this.drawCell(this.bufferGraphics, 0, newTileY, colStart + i, x, ty);
            this.drawCell(this.bufferGraphics, 1, newTileY, colStart + i, x, ty);
        }

        for (i = count; i < this.bufferTilesX; ++i) {
            x = (i - count) * tileWidth;
            this.drawCell(this.bufferGraphics, 0, newTileY, colStart + i, x, ty);
            this.drawCell(this.bufferGraphics, 1, newTileY, colStart + i, x, ty);
        }

    }

    private int getViewTileX() {
        return viewX / tileWidth;
    }

    private int getViewTileY() {
        return viewY / tileHeight;
    }

    /**
     * Buffer x where the map column at viewX is stored, because each tile lives at its pixel
     * position modulo the buffer size.
     */
    private int getOffsetX() {
        return this.viewX % this.bufferWidth;
    }

    private int getOffsetY() {
        return this.viewY % this.bufferHeight;
    }

    private int getColumnsLeft() {
        return (this.bufferWidth - this.viewX % this.bufferWidth) / tileWidth;
    }

    private int getRowsLeft() {
        return (this.bufferHeight - this.viewY % this.bufferHeight) / tileHeight;
    }

    /**
     * Map column one full buffer-width past viewX, e.g. viewX 32 gives (32+272)/16 = 19.
     */
    private int getNextColumn() {
        return (this.viewX + this.bufferWidth) / tileWidth;
    }

    private int getNextRow() {
        return (this.viewY + this.bufferHeight) / tileHeight;
    }

    /**
     * The view starts at the target's wrapped buffer position. The pieces are the part up to the
     * buffer's right and bottom edges, then the wrapped remainders taken from x or y 0. Example:
     * targetX 100 gives srcX 100 and width 172, so a 68 px strip from buffer x 0 is drawn at
     * x+172. With targetX 300, srcX is 28 and the second piece's width of -4 is skipped.
     */
    public final void drawView(Graphics g, int x, int y) {
        int srcX = this.targetX % this.bufferWidth;
        int srcY = this.targetY % this.bufferHeight;
        int width = this.bufferWidth - srcX;
        int height = this.bufferHeight - srcY;
        this.drawClipped(g, this.buffer, srcX, srcY, width, height, 0, x, y);
        this.drawClipped(g, this.buffer, 0, srcY, this.viewWidth - width, height, 0, x + width, y);
        this.drawClipped(g, this.buffer, srcX, 0, width, this.viewHeight - height, 0, x, y + height);
        this.drawClipped(g, this.buffer, 0, 0, this.viewWidth - width, this.viewHeight - height, 0, x + width, y + height);
    }

    /**
     * Zero or negative sizes are skipped, and pieces wider or taller than the view are cut to the
     * view size.
     */
    private void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width > 0 && height > 0) {
            if (width > this.viewWidth) {
                width = this.viewWidth;
            }

            if (height > this.viewHeight) {
                height = this.viewHeight;
            }

            GraphicsUtil.drawFrame(g, image, srcX, srcY, width, height, transform, x, y);
        }
    }

    public final void clearBuffer() {
        GraphicsUtil.fillArea(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Every tile goes to its wrapped slot (pixel position modulo the buffer size), the same
     * mapping that incremental redraws use. viewX/viewY snap down to a tile, e.g. scrollX 100
     * gives startCol 6 and viewX 96.
     */
    public final void reloadBuffer(int scrollX, int scrollY) {
        int startRow = scrollY / tileHeight;
        int startCol = scrollX / tileWidth;
        int endRow = startRow + bufferTilesY;
        int endCol = startCol + bufferTilesX;

        for (int i = startRow; i < endRow; ++i) {
            int h = i * tileHeight % bufferHeight;
            for (int j = startCol; j < endCol; ++j) {
                int w = j * tileWidth % bufferWidth;
                this.drawCell(bufferGraphics, 0, i, j, w, h);
                this.drawCell(bufferGraphics, 1, i, j, w, h);
            }
        }

        viewX = scrollX / tileWidth * tileWidth;
        viewY = scrollY / tileHeight * tileHeight;
        targetX = scrollX;
        targetY = scrollY;
    }

    /**
     * Off-map cells and layers other than 0 or 1 read as 0.
     */
    private byte getCellByte(int cellX, int cellY, int layerIdx) {
        if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight) {
            switch (layerIdx) {
                case 0:
                    return cellData[(cellY * mapWidth + cellX) * 2];
                case 1:
                    return cellData[(cellY * mapWidth + cellX) * 2 + 1];
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * -2 marks a position outside the map, distinct from any in-map flag read from the file.
     */
    public final byte getFlag(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return cellFlags[y * mapWidth + x];
        } else {
            return -2;
        }
    }

    private void readMap(String path) {
        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Width and height are unsigned bytes, so each is 0..255 tiles.
            mapWidth = input.readByte() & 255;
            mapHeight = input.readByte() & 255;
            tileWidth = 16;
            tileHeight = 16;
            pixelWidth = tileWidth * mapWidth;
            pixelHeight = tileHeight * mapHeight;
            // The file is read as 2*w*h cell bytes followed by w*h flag bytes. Any exception ends
            // the read silently.
            cellData = new byte[(mapWidth * mapHeight) << 1];
            cellFlags = new byte[mapWidth * mapHeight];
            input.readFully(cellData);
            input.readFully(cellFlags);
            input.close();
        } catch (Exception ignored) {
        }

    }
}
