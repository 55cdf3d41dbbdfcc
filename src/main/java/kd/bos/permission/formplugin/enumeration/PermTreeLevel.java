package kd.bos.permission.formplugin.enumeration;

/**
 * Levels of the permission trees: the root is FIRST, its children SECOND and so on. Node ids end
 * with "#" and the level's name (for example "root#FIRST").
 */
public enum PermTreeLevel {
    FIRST(1),
    SECOND(2),
    THIRD(3),
    FOURTH(4),
    FIFTH(5);

    private final int intLevel;

    PermTreeLevel(int intLevel) {
        this.intLevel = intLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }
}
