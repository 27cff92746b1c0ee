package unnamed;

/**
 * A menu holder; the canvas only creates three of them.
 */
public final class Menu {

    public static Menu create() {
        return new Menu();
    }
}
