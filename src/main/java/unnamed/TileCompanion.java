package unnamed;

/** Companion object of SilverTileService; it has no members. */
public final class TileCompanion {
}
