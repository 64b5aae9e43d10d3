package dev.mcproject.clientlogin.shaded.core.homes;

/** Where a player stands: a legacy dim id and exact coordinates. */
public final class Place {

    /** Legacy dimension id: 0 overworld, -1 nether, 1 end (see DimensionKey.ofLegacyId). */
    private final int dim;
    private final double x;
    private final double y;
    private final double z;

    public Place(int dim, double x, double y, double z) {
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int dim() {
        return this.dim;
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    /** The block the x coordinate falls in; floor, so -0.5 is block -1. */
    public int blockX() {
        return (int) Math.floor(this.x);
    }

    public int blockZ() {
        return (int) Math.floor(this.z);
    }

    @Override
    public String toString() {
        return "dim" + this.dim + "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
