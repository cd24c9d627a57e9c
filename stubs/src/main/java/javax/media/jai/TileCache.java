/*
 * Stand-in for JAI (Java Advanced Imaging) TileCache, which no registry serves: type only.
 */
package javax.media.jai;

public interface TileCache {
}
