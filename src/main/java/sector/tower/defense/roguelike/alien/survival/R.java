package sector.tower.defense.roguelike.alien.survival;

public final class R {

    public static final class mipmap {
    }

    public static final class string {
    }
}
