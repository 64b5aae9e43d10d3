package dev.mcproject.clientlogin.shaded.core.chat;

import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Последние известные позиции игроков онлайн.
 *
 * <p>Пишет поток сервера, читает поток чата, поэтому карта конкурентная, а позиция неизменяема.</p>
 */
public final class PositionCache {

	/** Где стоял игрок. */
	public static final class Position {
		private final DimensionKey dim;
		private final double x;
		private final double y;
		private final double z;

		public Position(DimensionKey dim, double x, double y, double z) {
			this.dim = Objects.requireNonNull(dim, "dim");
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/** В том же измерении и не дальше {@code radius} блоков от {@code origin}. */
		public boolean isWithin(Position origin, int radius) {
			double dx = x - origin.x;
			double dy = y - origin.y;
			double dz = z - origin.z;
			// Squared distances avoid the square root; the radius itself still counts as within.
			return dim.equals(origin.dim) && dx * dx + dy * dy + dz * dz <= (double) radius * radius;
		}
	}

	private final Map<UUID, Position> positions = new ConcurrentHashMap<>();

	public Optional<Position> get(UUID player) {
		return Optional.ofNullable(positions.get(player));
	}

	/** Обновляет позицию игрока (поток сервера). */
	public void put(UUID player, Position position) {
		positions.put(player, position);
	}

	/** Забывает игрока, например при выходе. */
	public void remove(UUID player) {
		positions.remove(player);
	}
}
