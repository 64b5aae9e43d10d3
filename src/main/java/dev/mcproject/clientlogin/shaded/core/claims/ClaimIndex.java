/*
 * Maps each chunk of a dimension to the ids of the claims whose area covers it, so lookups only
 * visit claims near a point or area. add and remove walk the same chunk rectangle of the claim's
 * area, so remove must get a claim whose area matches the one that was added. Emptied chunk sets
 * are dropped. ClaimRegistry keeps one instance in step with its claim map.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Пространственный индекс «чанк → приватки». Для каждого чанка хранится множество id
 * приваток, покрывающих этот чанк.
 */
public final class ClaimIndex {

    /**
     * Dimension, then packed chunk key, then the claim ids covering that chunk, kept in insertion
     * order.
     */
    private final Map<DimensionKey, Map<Long, Set<Integer>>> byDimension = new HashMap<>();

    static long chunkKey(int chunkX, int chunkZ) {
        // X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from
        // sign-extending over X. For example, chunk (1, -1) packs to 0x00000001FFFFFFFF rather
        // than -1.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    public void add(Claim claim) {
        Area area = claim.area();
        Map<Long, Set<Integer>> chunks = byDimension.computeIfAbsent(area.dim(), d -> new HashMap<>());
        for (int cx = area.minChunkX(); cx <= area.maxChunkX(); cx++) {
            for (int cz = area.minChunkZ(); cz <= area.maxChunkZ(); cz++) {
                // Sets are created lazily per chunk; adding the same claim twice leaves one entry.
                chunks.computeIfAbsent(chunkKey(cx, cz), k -> new LinkedHashSet<Integer>())
                        .add(claim.id());
            }
        }
    }

    public void remove(Claim claim) {
        Area area = claim.area();
        Map<Long, Set<Integer>> chunks = byDimension.get(area.dim());
        // A dimension with no entries has nothing to remove.
        if (chunks == null) {
            return;
        }
        for (int cx = area.minChunkX(); cx <= area.maxChunkX(); cx++) {
            for (int cz = area.minChunkZ(); cz <= area.maxChunkZ(); cz++) {
                long key = chunkKey(cx, cz);
                Set<Integer> ids = chunks.get(key);
                if (ids != null) {
                    ids.remove(claim.id());
                    // Empty sets are removed so that chunks.size() counts only occupied chunks,
                    // which candidates uses to choose its strategy.
                    if (ids.isEmpty()) {
                        chunks.remove(key);
                    }
                }
            }
        }
    }

    public void clear() {
        byDimension.clear();
    }

    public Set<Integer> idsInChunk(DimensionKey dim, int chunkX, int chunkZ) {
        Map<Long, Set<Integer>> chunks = byDimension.get(dim);
        if (chunks == null) {
            return Collections.emptySet();
        }
        Set<Integer> ids = chunks.get(chunkKey(chunkX, chunkZ));
        // Returns a read-only view of the live set, so it reflects later add or remove calls and
        // must not be iterated while the index changes.
        return ids == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(ids);
    }

    /**
     * Кандидаты на пересечение с областью: все приватки, чьи чанки попадают в область.
     * Гарантия полноты — приватка, пересекающаяся с областью, покрывает какой-то чанк области.
     */
    public Set<Integer> candidates(Area area) {
        Map<Long, Set<Integer>> chunks = byDimension.get(area.dim());
        if (chunks == null) {
            return Collections.emptySet();
        }
        Set<Integer> result = new LinkedHashSet<Integer>();
        // The chunk count is computed as a long so a very large area cannot overflow int.
        long span = (long) (area.maxChunkX() - area.minChunkX() + 1)
                * (area.maxChunkZ() - area.minChunkZ() + 1);
        // Example: an area spanning 100×100 chunks (10,000) in a dimension with 50 occupied chunks
        // scans those 50 sets. The result then includes claims anywhere in the dimension.
        if (span > chunks.size()) {
            // Обширная область: дешевле обойти занятые чанки, чем перебирать пустые.
            for (Set<Integer> ids : chunks.values()) {
                result.addAll(ids);
            }
        } else {
            for (int cx = area.minChunkX(); cx <= area.maxChunkX(); cx++) {
                for (int cz = area.minChunkZ(); cz <= area.maxChunkZ(); cz++) {
                    Set<Integer> ids = chunks.get(chunkKey(cx, cz));
                    if (ids != null) {
                        result.addAll(ids);
                    }
                }
            }
        }
        // The result may contain ids that do not actually intersect the area, so callers must
        // filter with their own intersection test.
        return result;
    }
}
