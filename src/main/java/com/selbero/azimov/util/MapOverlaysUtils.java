package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.selbero.azimov.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offline map tile overlays: unzipped TMS tile folders (z/x/y.png, y counted from the south, as
 * described by a tilemapresource.xml) drawn over the map.
 */
public class MapOverlaysUtils {

    private static final int TILE_SIZE = 256;

    private static final Pattern TILESET_ORDER = Pattern.compile("order=\"(\\d+)\"");

    /**
     * The folder the tile packages are unzipped into; it ends with a separator.
     */
    public static String getOverlaysFolder(Context context) {
        return Model.getAppFolder(context) + File.separator + "overlays" + File.separator;
    }

    /**
     * Reads the zoom levels of the TileSet entries of a tilemapresource.xml. Returns {min, max},
     * or {0, 0} when none can be read.
     */
    public static int[] getOverlayMinMaxZoom(File tileMapResource) {
        final int[] zoomBounds = new int[] {0, 0};
        try {
            final Matcher m = TILESET_ORDER.matcher(new String(FileUtil.read(tileMapResource).array(), "UTF-8"));
            boolean first = true;
            while (m.find()) {
                final int zoom = Integer.parseInt(m.group(1));
                if (first || zoom < zoomBounds[0]) {
                    zoomBounds[0] = zoom;
                }
                if (first || zoom > zoomBounds[1]) {
                    zoomBounds[1] = zoom;
                }
                first = false;
            }
        } catch (IOException e) {
            Logger.e("MapOverlaysUtils", "Cannot read " + tileMapResource, e);
        }
        return zoomBounds;
    }

    /**
     * Draws the tiles of the folder above the map and the background.
     */
    public static TileOverlay setTileOverlay(GoogleMap map, final String folder) {
        return map.addTileOverlay(new TileOverlayOptions().zIndex(2).tileProvider(new TileProvider() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                final int tmsY = (1 << zoom) - 1 - y;
                final File file = new File(folder, zoom + File.separator + x + File.separator + tmsY + ".png");
                if (!file.exists()) {
                    return NO_TILE;
                }
                try {
                    return new Tile(TILE_SIZE, TILE_SIZE, FileUtil.read(file).array());
                } catch (IOException e) {
                    return NO_TILE;
                }
            }
        }));
    }

    /**
     * Covers the base map with plain white tiles, for regions with no base map of their own.
     */
    public static TileOverlay setTileOverlayBackground(GoogleMap map) {
        final Bitmap white = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        final Tile tile = new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        return map.addTileOverlay(new TileOverlayOptions().zIndex(1).tileProvider(new TileProvider() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                return tile;
            }
        }));
    }
}
